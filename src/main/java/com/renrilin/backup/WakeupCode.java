/*
 * Plain constants with no fields or methods, naming setup, licensing, backup, restore, scan,
 * validation and maintenance events and commands.
 */
package com.renrilin.backup;

public enum WakeupCode {
    SetUp,
    SetLicense,
    StartBackupManager,
    StopBackupManager,
    EnableBackup,
    DisableBackup,
    BackupRunWindowChanged, 
    Disconnect,
    ValidationDone,
    BackupReady,
    BackupNotReady,
    UsingForBackup,
    NotUsingForBackup,
    BackupStopped,
    BackupCompleted,
    RestoreStopped,
    ArchiveMaintenance,
    CacheMaintenance,
    OutOfSpace,
    ValidateTargets,
    ScanStarted,
    ScanStopped,
    FileCheckDone,
    PauseBackup,
    ValidationNeededMaintenance,
    ServiceCommand,
    QueueRestore, 
    ModelChanged,
    SelectorStopped;
      
}
