/*
 * Holds a control's sort priority, given as an int or as an enum constant's ordinal.
 */
package com.renrilin.swt.layout;

public class VerticalSortData {

   final public int priority;

   public VerticalSortData(int priority) {
      this.priority = priority;
   }

   public VerticalSortData(Enum priorityEnum) {
      this.priority = priorityEnum.ordinal();
   }

}
