package com.renrilin.backup;

/**
 * How aggressively backup data is de-duplicated.
 */
public enum DataDeDuplication {
	AUTOMATIC,	//only de-dup if backup reference size is below a certain threshold.
	FULL,	   	//always de-dup - will compare more often
	MINIMAL		//never de-dup regardless of backup reference size
}
