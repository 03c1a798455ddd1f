/*
 * Interface that supplies a current Date and a long offset value.
 */
package com.renrilin.shareplan.planevent.coordination;

import java.util.Date;

public interface ISharePlanTimeProvider {
    
    public Date currentTime();
    
    public long offset();

}
