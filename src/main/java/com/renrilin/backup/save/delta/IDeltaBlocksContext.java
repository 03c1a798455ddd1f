/*
 * A control that also exposes an untyped data object and a delta duration.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.save.Duration;
import com.renrilin.io.Control;

public interface IDeltaBlocksContext extends Control
{
   Object getData();
   
   Duration getDeltaDuration();
}
