/*
 * Lists WMI error codes as int constants and wraps one code in a ComEnumeration subclass.
 * Constructors set the value from a long, copy it from another IntegerParameter, or keep the
 * superclass default, and clone builds its copy through the copy constructor. Callers compare a
 * returned code against these constants, so the sign of the literals and the gaps in their
 * numbering decide which comparisons match and which codes have a name.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemErrorEnum extends ComEnumeration {
    /**
     * The only non-negative code here; every other constant has its top bit set and is therefore a
     * negative int.
     */
    public static final int wbemNoErr = 0x00000000;
    /**
     * Java reads this hex literal as a negative int: 0x80041001 equals -2147217407. Widened to
     * long it sign-extends to 0xFFFFFFFF80041001, so it matches a long only when that long holds
     * the same signed value, not the unsigned reading 2147749889 of the same 32 bits.
     */
    public static final int wbemErrFailed = 0x80041001;
    /**
     * From here the constants appear in strictly rising numeric order, mostly one apart, so
     * declaration order is also numeric order.
     */
    public static final int wbemErrNotFound = 0x80041002;
    public static final int wbemErrAccessDenied = 0x80041003;
    public static final int wbemErrProviderFailure = 0x80041004;
    public static final int wbemErrTypeMismatch = 0x80041005;
    public static final int wbemErrOutOfMemory = 0x80041006;
    public static final int wbemErrInvalidContext = 0x80041007;
    public static final int wbemErrInvalidParameter = 0x80041008;
    public static final int wbemErrNotAvailable = 0x80041009;
    public static final int wbemErrCriticalError = 0x8004100a;
    public static final int wbemErrInvalidStream = 0x8004100b;
    public static final int wbemErrNotSupported = 0x8004100c;
    public static final int wbemErrInvalidSuperclass = 0x8004100d;
    public static final int wbemErrInvalidNamespace = 0x8004100e;
    public static final int wbemErrInvalidObject = 0x8004100f;
    public static final int wbemErrInvalidClass = 0x80041010;
    public static final int wbemErrProviderNotFound = 0x80041011;
    public static final int wbemErrInvalidProviderRegistration = 0x80041012;
    public static final int wbemErrProviderLoadFailure = 0x80041013;
    public static final int wbemErrInitializationFailure = 0x80041014;
    public static final int wbemErrTransportFailure = 0x80041015;
    public static final int wbemErrInvalidOperation = 0x80041016;
    public static final int wbemErrInvalidQuery = 0x80041017;
    public static final int wbemErrInvalidQueryType = 0x80041018;
    public static final int wbemErrAlreadyExists = 0x80041019;
    public static final int wbemErrOverrideNotAllowed = 0x8004101a;
    public static final int wbemErrPropagatedQualifier = 0x8004101b;
    public static final int wbemErrPropagatedProperty = 0x8004101c;
    public static final int wbemErrUnexpected = 0x8004101d;
    public static final int wbemErrIllegalOperation = 0x8004101e;
    public static final int wbemErrCannotBeKey = 0x8004101f;
    public static final int wbemErrIncompleteClass = 0x80041020;
    public static final int wbemErrInvalidSyntax = 0x80041021;
    public static final int wbemErrNondecoratedObject = 0x80041022;
    public static final int wbemErrReadOnly = 0x80041023;
    public static final int wbemErrProviderNotCapable = 0x80041024;
    public static final int wbemErrClassHasChildren = 0x80041025;
    public static final int wbemErrClassHasInstances = 0x80041026;
    public static final int wbemErrQueryNotImplemented = 0x80041027;
    public static final int wbemErrIllegalNull = 0x80041028;
    public static final int wbemErrInvalidQualifierType = 0x80041029;
    public static final int wbemErrInvalidPropertyType = 0x8004102a;
    public static final int wbemErrValueOutOfRange = 0x8004102b;
    public static final int wbemErrCannotBeSingleton = 0x8004102c;
    public static final int wbemErrInvalidCimType = 0x8004102d;
    public static final int wbemErrInvalidMethod = 0x8004102e;
    public static final int wbemErrInvalidMethodParameters = 0x8004102f;
    public static final int wbemErrSystemProperty = 0x80041030;
    public static final int wbemErrInvalidProperty = 0x80041031;
    public static final int wbemErrCallCancelled = 0x80041032;
    public static final int wbemErrShuttingDown = 0x80041033;
    public static final int wbemErrPropagatedMethod = 0x80041034;
    public static final int wbemErrUnsupportedParameter = 0x80041035;
    public static final int wbemErrMissingParameter = 0x80041036;
    public static final int wbemErrInvalidParameterId = 0x80041037;
    public static final int wbemErrNonConsecutiveParameterIds = 0x80041038;
    public static final int wbemErrParameterIdOnRetval = 0x80041039;
    public static final int wbemErrInvalidObjectPath = 0x8004103a;
    public static final int wbemErrOutOfDiskSpace = 0x8004103b;
    public static final int wbemErrBufferTooSmall = 0x8004103c;
    public static final int wbemErrUnsupportedPutExtension = 0x8004103d;
    public static final int wbemErrUnknownObjectType = 0x8004103e;
    public static final int wbemErrUnknownPacketType = 0x8004103f;
    public static final int wbemErrMarshalVersionMismatch = 0x80041040;
    public static final int wbemErrMarshalInvalidSignature = 0x80041041;
    public static final int wbemErrInvalidQualifier = 0x80041042;
    public static final int wbemErrInvalidDuplicateParameter = 0x80041043;
    public static final int wbemErrTooMuchData = 0x80041044;
    public static final int wbemErrServerTooBusy = 0x80041045;
    public static final int wbemErrInvalidFlavor = 0x80041046;
    public static final int wbemErrCircularReference = 0x80041047;
    public static final int wbemErrUnsupportedClassUpdate = 0x80041048;
    public static final int wbemErrCannotChangeKeyInheritance = 0x80041049;
    /**
     * The low byte jumps from 0x49 to 0x50 here, so no constant uses 0x8004104a through
     * 0x8004104f; a code such as 0x8004104c maps to no name.
     */
    public static final int wbemErrCannotChangeIndexInheritance = 0x80041050;
    public static final int wbemErrTooManyProperties = 0x80041051;
    public static final int wbemErrUpdateTypeMismatch = 0x80041052;
    public static final int wbemErrUpdateOverrideNotAllowed = 0x80041053;
    public static final int wbemErrUpdatePropagatedMethod = 0x80041054;
    public static final int wbemErrMethodNotImplemented = 0x80041055;
    public static final int wbemErrMethodDisabled = 0x80041056;
    public static final int wbemErrRefresherBusy = 0x80041057;
    public static final int wbemErrUnparsableQuery = 0x80041058;
    public static final int wbemErrNotEventClass = 0x80041059;
    public static final int wbemErrMissingGroupWithin = 0x8004105a;
    public static final int wbemErrMissingAggregationList = 0x8004105b;
    public static final int wbemErrPropertyNotAnObject = 0x8004105c;
    public static final int wbemErrAggregatingByObject = 0x8004105d;
    /**
     * No constant has 0x8004105e; the sequence skips from 0x8004105d to 0x8004105f.
     */
    public static final int wbemErrUninterpretableProviderQuery = 0x8004105f;
    public static final int wbemErrBackupRestoreWinmgmtRunning = 0x80041060;
    public static final int wbemErrQueueOverflow = 0x80041061;
    public static final int wbemErrPrivilegeNotHeld = 0x80041062;
    public static final int wbemErrInvalidOperator = 0x80041063;
    public static final int wbemErrLocalCredentials = 0x80041064;
    public static final int wbemErrCannotBeAbstract = 0x80041065;
    public static final int wbemErrAmendedObject = 0x80041066;
    public static final int wbemErrClientTooSlow = 0x80041067;
    public static final int wbemErrNullSecurityDescriptor = 0x80041068;
    public static final int wbemErrTimeout = 0x80041069;
    public static final int wbemErrInvalidAssociation = 0x8004106a;
    public static final int wbemErrAmbiguousOperation = 0x8004106b;
    public static final int wbemErrQuotaViolation = 0x8004106c;
    public static final int wbemErrTransactionConflict = 0x8004106d;
    public static final int wbemErrForcedRollback = 0x8004106e;
    public static final int wbemErrUnsupportedLocale = 0x8004106f;
    public static final int wbemErrHandleOutOfDate = 0x80041070;
    public static final int wbemErrConnectionFailed = 0x80041071;
    public static final int wbemErrInvalidHandleRequest = 0x80041072;
    public static final int wbemErrPropertyNameTooWide = 0x80041073;
    public static final int wbemErrClassNameTooWide = 0x80041074;
    public static final int wbemErrMethodNameTooWide = 0x80041075;
    public static final int wbemErrQualifierNameTooWide = 0x80041076;
    public static final int wbemErrRerunCommand = 0x80041077;
    public static final int wbemErrDatabaseVerMismatch = 0x80041078;
    public static final int wbemErrVetoPut = 0x80041079;
    public static final int wbemErrVetoDelete = 0x8004107a;
    /**
     * Another jump: codes 0x8004107b through 0x8004107f have no name, and numbering resumes at
     * 0x80041080.
     */
    public static final int wbemErrInvalidLocale = 0x80041080;
    public static final int wbemErrProviderSuspended = 0x80041081;
    public static final int wbemErrSynchronizationRequired = 0x80041082;
    public static final int wbemErrNoSchema = 0x80041083;
    public static final int wbemErrProviderAlreadyRegistered = 0x80041084;
    public static final int wbemErrProviderNotRegistered = 0x80041085;
    public static final int wbemErrFatalTransportError = 0x80041086;
    public static final int wbemErrEncryptedConnectionRequired = 0x80041087;
    /**
     * A separate block starts here with 0x80042 in the upper bits instead of 0x80041, so a range
     * test such as code >= wbemErrFailed && code <= wbemErrEncryptedConnectionRequired leaves out
     * the last four constants.
     */
    public static final int wbemErrRegistrationTooBroad = 0x80042001;
    public static final int wbemErrRegistrationTooPrecise = 0x80042002;
    /**
     * Distinct from wbemErrTimeout (0x80041069) despite the similar name; a check for one does not
     * catch the other.
     */
    public static final int wbemErrTimedout = 0x80043001;
    public static final int wbemErrResetToDefault = 0x80043002;

    /**
     * Leaves the value to the ComEnumeration default; none of the constants is picked here.
     */
    public WbemErrorEnum() {
    }

    /**
     * Takes a long, so an int constant passed here is sign-extended: wbemErrNotFound arrives as
     * -2147217406, whereas the unsigned reading of the same bits is 2147749890; casting either
     * long to int yields the same 0x80041002.
     */
    public WbemErrorEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemErrorEnum(IntegerParameter t) {
        // Accepts any IntegerParameter, not only another WbemErrorEnum, so a value held by another
        // IntegerParameter type can be rewrapped as a WbemErrorEnum.
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // Routed through the IntegerParameter constructor so the copy is a WbemErrorEnum rather
        // than a bare ComEnumeration, and callers can cast the Object result back to this class.
        return new WbemErrorEnum(this);
    }

}
