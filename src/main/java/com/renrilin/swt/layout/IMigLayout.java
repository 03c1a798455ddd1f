/*
 * Supplies layout, row and column constraint strings; SETTINGS is a shared default that wraps
 * after two columns and leaves the column constraints empty.
 */
package com.renrilin.swt.layout;

public interface IMigLayout {

    IMigLayout SETTINGS = new IMigLayout() {

        public String getColumnContraints() {
            return "";
        }
        
        public String getLayout() {
            return "nocache,hidemode 3,wrap 2";
        }

        public String getRowContraints() {
            return "sizegroup";
        }
        
    };

    
    String getLayout();

    String getRowContraints();
    
    String getColumnContraints();
    

}
