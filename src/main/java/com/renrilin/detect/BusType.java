package com.renrilin.detect;

/**
 * Bus a detected device is attached through.
 */
public enum BusType {
	UNKNOWN, USB, PCI, SATA, SCSI, SD, THUNDERBOLT, FIREWIRE
}
