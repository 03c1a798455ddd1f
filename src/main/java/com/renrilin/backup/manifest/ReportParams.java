/*
 * Holds the report filter settings copied from a ReportParamsBuilder. The constructor is
 * package-private, so callers obtain instances through build(). The list and Date references are
 * the builder's own objects, so later changes to those objects show through here.
 */
package com.renrilin.backup.manifest;

import java.util.Date;
import java.util.List;

public class ReportParams
{
  private final List<Long> planUids;
  private final boolean excludeDeleted;
  /**
   * Several fields are package-private and final, so code in the same package can read them
   * directly as well as through the getters.
   */
  final boolean excludeDirectories;
  private final long minimumFileSize;
  final Date startDate;
  final Date endDate;
  final boolean includeAllVersions;
  private final String dataKeyToken;

  ReportParams(ReportParamsBuilder builder)
  {
    planUids = builder.planUids;
    excludeDeleted = builder.excludeDeleted;
    excludeDirectories = builder.excludeDirectories;
    minimumFileSize = builder.minimumFileSize;
    startDate = builder.startDate;
    endDate = builder.endDate;
    includeAllVersions = builder.includeAllVersions;
    dataKeyToken = builder.dataKeyToken;
  }

  public boolean queryIsForPlanUids()
  {
    // A null list means the query is not limited to plans. An empty list still counts as a plan
    // query.
    return this.planUids!= null;
  }

  public List<Long> getPlanUids()
  {
    return planUids;
  }

  public boolean getExcludeDeleted()
  {
    return excludeDeleted;
  }

  public boolean getExcludeDirectories()
  {
    return excludeDirectories;
  }

  public Long getMinimumFileSize()
  {
    // The primitive is boxed on return, so the result is never null. It defaults to 0.
    return minimumFileSize;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public Date getEndDate()
  {
    return endDate;
  }

  public boolean isIncludeAllVersions()
  {
    return includeAllVersions == true;
  }

  public String getDataKeyToken()
  {
    return dataKeyToken;
  }
}
