/*
 * Plan event that also carries a string key and string data.
 */
package com.renrilin.shareplan.planevent;

public interface IPlanNoticeEvent extends IPlanEvent {

    public String getKey();

    public String getData();
}
