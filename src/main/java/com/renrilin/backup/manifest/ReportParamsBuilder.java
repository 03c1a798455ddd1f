/*
 * Collects report settings with defaults, so unset fields stay unrestrictive. Every setter returns
 * this, so calls can be chained. Each build() creates a new ReportParams from the current field
 * values, so one builder can produce several parameter sets.
 */
package com.renrilin.backup.manifest;

import java.util.Date;
import java.util.List;

public class ReportParamsBuilder
{
  /**
   * Left null unless set; ReportParams treats null as not filtering by plan.
   */
  List<Long> planUids=null;
  boolean excludeDeleted=false;
  boolean excludeDirectories =false;
  long minimumFileSize =0L;
  /**
   * The defaults span the widest range a Date can hold, so no date bound applies unless
   * setStartDate or setEndDate is called.
   */
  Date startDate =new Date( Long.MIN_VALUE);
  Date endDate=new Date( Long.MAX_VALUE);
  boolean includeAllVersions =false;
  /**
   * Null until setDataKeyToken is called.
   */
  String dataKeyToken;

  public ReportParamsBuilder(){}

  public ReportParamsBuilder setPlanUids(List<Long> planUids)
  {
    this.planUids= planUids;
    return this;
  }

  public ReportParamsBuilder setExcludeDeleted(boolean excludeDeleted)
  {
    this.excludeDeleted=excludeDeleted;
    return this;
  }

  public ReportParamsBuilder setExcludeDirectories(boolean excludeDirectories)
  {
    this.excludeDirectories=excludeDirectories;
    return this;
  }

  public ReportParamsBuilder setMinimumFileSize(long minimumFileSize)
  {
    this.minimumFileSize=minimumFileSize;
    return this;
  }

  public ReportParamsBuilder setStartDate(Date startDate)
  {
    // A null argument is stored as given and replaces the unbounded default.
    this.startDate=startDate;
    return this;
  }

  public ReportParamsBuilder setEndDate(Date endDate)
  {
    this.endDate=endDate;
    return this;
  }

  public ReportParamsBuilder setIncludeAllVersions(boolean includeAllVersions)
  {
    this.includeAllVersions=includeAllVersions;
    return this;
  }

  public ReportParamsBuilder setDataKeyToken(String dataKeyToken)
  {
    this.dataKeyToken = dataKeyToken;
    return this;
  }

  public ReportParams build()
  {
    // Hands this builder to the package-private ReportParams constructor, which copies each field.
    return new ReportParams( this );
  }
}
