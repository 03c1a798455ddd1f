/*
 * Callback that receives one OpenFile record per handleOpenedFile call.
 */
package com.renrilin.detect.openfile;

public interface IOpenFileDetectedCallback {

    void handleOpenedFile(OpenFile file);

}
