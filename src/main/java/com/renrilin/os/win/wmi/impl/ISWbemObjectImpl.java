/*
 * Exposes a native COM object through Java methods, each of which packs its arguments into a
 * Parameter array and forwards them with invokeStandardVirtualMethod to a fixed slot number
 * between 7 and 31. Methods that yield a value first build an empty Java wrapper or value holder,
 * pass it wrapped in a Pointer as the last array element for the native side to fill, and then
 * return that same object. Fourteen operations come in three overloads sharing one slot: a fully
 * typed one, one taking a Variant array whose missing entries become unspecified parameters, and a
 * minimal one that sends unspecified parameters for every optional position. Overloads ending in
 * Async_ supply no out-parameter and return nothing. The only state is the static interface id
 * returned by getIID, and every forwarding method declares ComException, which propagates straight
 * to the caller.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethodSet;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Java face of one native interface, and also the result type for execMethod_, clone_,
 * spawnDerivedClass_ and spawnInstance_, which create fresh instances of this class and hand them
 * to the native call to fill. invokeStandardVirtualMethod and PTR_NULL are not declared here and
 * come from a supertype.
 */
public class ISWbemObjectImpl extends IDispatchImpl implements ISWbemObject {

    /**
     * Identifier text for the native interface; it is public so other code can read it, and it is
     * parsed exactly once into _iid below.
     */
    public static final String INTERFACE_IDENTIFIER = "{76A6415A-CB41-11D1-8B02-00600806D9B6}";
    /**
     * Created once when the class loads and shared by every instance, so getIID hands out this
     * same IID object on each call rather than a new one.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Creates a wrapper with no native object behind it; the methods below build such empty
     * instances, pass them through a Pointer, and return them once the native call has written
     * into them.
     */
    public ISWbemObjectImpl() {
    }

    /**
     * Wraps an existing implementation object through the superclass; being protected, it is
     * reachable only from this package and from subclasses, so other callers use the IUnknown form
     * below.
     */
    protected ISWbemObjectImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Wraps an existing interface reference through the superclass instead of creating a new
     * native object.
     */
    public ISWbemObjectImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates a new native object from a class id and activation context, delegating all work to
     * the superclass constructor.
     */
    public ISWbemObjectImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    /**
     * Same as the previous constructor, but also forwards an outer unknown, the COM aggregation
     * pattern, so the new object can be created inside another one.
     */
    public ISWbemObjectImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Typed form of slot 7: iFlags goes first, then the named value set, which must also be a
     * Parameter at runtime because the cast throws ClassCastException before any native call
     * otherwise; a null set is sent as PTR_NULL.
     */
    public ISWbemObjectPath put_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // All three put_ overloads use slot 7, and the order flags, value set, result pointer must
        // match the native signature; reordering the array would send each value into the wrong
        // position with no Java error.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath),
        });
        // The wrapper returned is the one the native call wrote into; if the call throws, the
        // exception escapes and no wrapper is returned.
        return objWbemObjectPath;
    }

    /**
     * Array form of slot 7: index 0 fills the flags position and index 1 the value set position,
     * and any index the array lacks is sent as an unspecified parameter. For example, an array of
     * length 1 sends element 0 and one unspecified parameter, while null or an empty array sends
     * two unspecified parameters; elements from index 2 on are ignored.
     */
    public ISWbemObjectPath put_(Variant[] optParams0) throws ComException {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
            ((optParams0 == null) || (optParams0.length <= 0))?Variant.createUnspecifiedParameter():optParams0[0],
            ((optParams0 == null) || (optParams0.length <= 1))?Variant.createUnspecifiedParameter():optParams0[1],
            (objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath),
        });
        return objWbemObjectPath;
    }

    /**
     * Sends both optional positions as unspecified parameters, which is exactly what put_(null) or
     * put_(new Variant[0]) would send.
     */
    public ISWbemObjectPath put_() throws ComException {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath),
        });
        return objWbemObjectPath;
    }

    /**
     * Slot 8 with every argument given: the sink comes first, and each IDispatch argument is cast
     * to Parameter and wrapped in Const, or sent as PTR_NULL when null. No out-parameter is added,
     * so the call yields only normal return or a ComException.
     */
    public void putAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * The sink stays a typed argument and is never replaced by an unspecified parameter; array
     * indices 0 to 2 fill the flags, value set and context positions. With a two-element array,
     * elements 0 and 1 are sent and the context position becomes unspecified.
     */
    public void putAsync_(IDispatch objWbemSink, Variant[] optParams1) throws ComException {
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
        });
    }

    /**
     * Sends only the sink; the three positions after it are unspecified, matching putAsync_(sink,
     * null).
     */
    public void putAsync_(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Slot 9 takes two inputs and, unlike put_, gets no result pointer, so the method returns
     * nothing; a null value set becomes PTR_NULL.
     */
    public void delete_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
        });
    }

    /**
     * Index 0 maps to the flags position and index 1 to the value set; an array holding only one
     * Variant sends it as the flags and leaves the value set unspecified.
     */
    public void delete_(Variant[] optParams0) throws ComException {
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
            ((optParams0 == null) || (optParams0.length <= 0))?Variant.createUnspecifiedParameter():optParams0[0],
            ((optParams0 == null) || (optParams0.length <= 1))?Variant.createUnspecifiedParameter():optParams0[1],
        });
    }

    /**
     * Both positions of slot 9 are unspecified, the same as delete_(null).
     */
    public void delete_() throws ComException {
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Slot 10 with all four arguments; each of the three IDispatch arguments goes through the same
     * null-to-PTR_NULL and Parameter cast rule as in putAsync_.
     */
    public void deleteAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * Array indices 0 to 2 fill the three positions after the sink; a null array leaves all three
     * unspecified, and a longer array has its extra elements ignored.
     */
    public void deleteAsync_(IDispatch objWbemSink, Variant[] optParams1) throws ComException {
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
        });
    }

    /**
     * Sink only, followed by three unspecified parameters.
     */
    public void deleteAsync_(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Slot 11 fills a new ISWbemObjectSetImpl through the trailing Pointer and returns it; inputs
     * follow the flags then value set order.
     */
    public ISWbemObjectSet instances_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Index 0 fills flags and index 1 the value set; with an array of length 0 both are
     * unspecified and the method behaves like instances_().
     */
    public ISWbemObjectSet instances_(Variant[] optParams0) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
            ((optParams0 == null) || (optParams0.length <= 0))?Variant.createUnspecifiedParameter():optParams0[0],
            ((optParams0 == null) || (optParams0.length <= 1))?Variant.createUnspecifiedParameter():optParams0[1],
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Both inputs unspecified, with only the result pointer carrying real data.
     */
    public ISWbemObjectSet instances_() throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Slot 12 mirrors instances_ but puts the sink in front and an async context at the end, and
     * it returns no result set.
     */
    public void instancesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * Indices 0 to 2 map to flags, value set and context; an array of length 1 sends only the
     * flags.
     */
    public void instancesAsync_(IDispatch objWbemSink, Variant[] optParams1) throws ComException {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
        });
    }

    /**
     * Sink plus three unspecified parameters for slot 12.
     */
    public void instancesAsync_(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Same argument shape as instances_ but slot 13; the slot number alone decides which native
     * operation runs, so copying one of these methods without changing it would silently call the
     * other operation.
     */
    public ISWbemObjectSet subclasses_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Index 0 is flags and index 1 the value set, with unspecified parameters filling any missing
     * entry.
     */
    public ISWbemObjectSet subclasses_(Variant[] optParams0) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{
            ((optParams0 == null) || (optParams0.length <= 0))?Variant.createUnspecifiedParameter():optParams0[0],
            ((optParams0 == null) || (optParams0.length <= 1))?Variant.createUnspecifiedParameter():optParams0[1],
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Both inputs unspecified for slot 13, result set still filled through the Pointer.
     */
    public ISWbemObjectSet subclasses_() throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Slot 14, the sink-first form matching subclasses_, with an async context last and no return
     * value.
     */
    public void subclassesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * Indices 0 to 2 fill flags, value set and context after the sink.
     */
    public void subclassesAsync_(IDispatch objWbemSink, Variant[] optParams1) throws ComException {
        invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
        });
    }

    /**
     * Sink plus three unspecified parameters for slot 14.
     */
    public void subclassesAsync_(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Slot 15 takes ten inputs: every BStr is wrapped in Const or sent as PTR_NULL when null, the
     * two VariantBool values go in unwrapped, and the value set follows the IDispatch cast rule.
     * The result set pointer stays the eleventh and last element.
     */
    public ISWbemObjectSet associators_(BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredAssocQualifier, BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(15, (byte) 2, new Parameter[]{
            (strAssocClass == null)?PTR_NULL:new Const(strAssocClass),
            (strResultClass == null)?PTR_NULL:new Const(strResultClass),
            (strResultRole == null)?PTR_NULL:new Const(strResultRole),
            (strRole == null)?PTR_NULL:new Const(strRole),
            bClassesOnly,
            bSchemaOnly,
            (strRequiredAssocQualifier == null)?PTR_NULL:new Const(strRequiredAssocQualifier),
            (strRequiredQualifier == null)?PTR_NULL:new Const(strRequiredQualifier),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Indices 0 to 9 map one-to-one onto the ten input positions of the typed form. With an array
     * of length 3, the first three positions receive elements 0, 1 and 2 and the other seven are
     * unspecified; an array of length 12 has elements 10 and 11 ignored.
     */
    public ISWbemObjectSet associators_(Variant[] optParams0) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(15, (byte) 2, new Parameter[]{
            ((optParams0 == null) || (optParams0.length <= 0))?Variant.createUnspecifiedParameter():optParams0[0],
            ((optParams0 == null) || (optParams0.length <= 1))?Variant.createUnspecifiedParameter():optParams0[1],
            ((optParams0 == null) || (optParams0.length <= 2))?Variant.createUnspecifiedParameter():optParams0[2],
            ((optParams0 == null) || (optParams0.length <= 3))?Variant.createUnspecifiedParameter():optParams0[3],
            ((optParams0 == null) || (optParams0.length <= 4))?Variant.createUnspecifiedParameter():optParams0[4],
            ((optParams0 == null) || (optParams0.length <= 5))?Variant.createUnspecifiedParameter():optParams0[5],
            ((optParams0 == null) || (optParams0.length <= 6))?Variant.createUnspecifiedParameter():optParams0[6],
            ((optParams0 == null) || (optParams0.length <= 7))?Variant.createUnspecifiedParameter():optParams0[7],
            ((optParams0 == null) || (optParams0.length <= 8))?Variant.createUnspecifiedParameter():optParams0[8],
            ((optParams0 == null) || (optParams0.length <= 9))?Variant.createUnspecifiedParameter():optParams0[9],
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Sends ten unspecified parameters followed by the result pointer, the same as
     * associators_(null).
     */
    public ISWbemObjectSet associators_() throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(15, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Slot 16 takes the sink plus the same ten inputs as associators_, then an async context, for
     * twelve elements in all, and returns nothing.
     */
    public void associatorsAsync_(IDispatch objWbemSink, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredAssocQualifier, BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(16, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            (strAssocClass == null)?PTR_NULL:new Const(strAssocClass),
            (strResultClass == null)?PTR_NULL:new Const(strResultClass),
            (strResultRole == null)?PTR_NULL:new Const(strResultRole),
            (strRole == null)?PTR_NULL:new Const(strRole),
            bClassesOnly,
            bSchemaOnly,
            (strRequiredAssocQualifier == null)?PTR_NULL:new Const(strRequiredAssocQualifier),
            (strRequiredQualifier == null)?PTR_NULL:new Const(strRequiredQualifier),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * Indices 0 to 10 fill the eleven positions after the sink. For example, an array of length 10
     * sets everything except the async context, which stays unspecified.
     */
    public void associatorsAsync_(IDispatch objWbemSink, Variant[] optParams1) throws ComException {
        invokeStandardVirtualMethod(16, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
            ((optParams1 == null) || (optParams1.length <= 3))?Variant.createUnspecifiedParameter():optParams1[3],
            ((optParams1 == null) || (optParams1.length <= 4))?Variant.createUnspecifiedParameter():optParams1[4],
            ((optParams1 == null) || (optParams1.length <= 5))?Variant.createUnspecifiedParameter():optParams1[5],
            ((optParams1 == null) || (optParams1.length <= 6))?Variant.createUnspecifiedParameter():optParams1[6],
            ((optParams1 == null) || (optParams1.length <= 7))?Variant.createUnspecifiedParameter():optParams1[7],
            ((optParams1 == null) || (optParams1.length <= 8))?Variant.createUnspecifiedParameter():optParams1[8],
            ((optParams1 == null) || (optParams1.length <= 9))?Variant.createUnspecifiedParameter():optParams1[9],
            ((optParams1 == null) || (optParams1.length <= 10))?Variant.createUnspecifiedParameter():optParams1[10],
        });
    }

    /**
     * Sink followed by eleven unspecified parameters for slot 16.
     */
    public void associatorsAsync_(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(16, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Slot 17 takes seven inputs in the order result class, role, two VariantBool flags, required
     * qualifier, iFlags, value set; BStr values are wrapped in Const or sent as PTR_NULL.
     */
    public ISWbemObjectSet references_(BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte) 2, new Parameter[]{
            (strResultClass == null)?PTR_NULL:new Const(strResultClass),
            (strRole == null)?PTR_NULL:new Const(strRole),
            bClassesOnly,
            bSchemaOnly,
            (strRequiredQualifier == null)?PTR_NULL:new Const(strRequiredQualifier),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Indices 0 to 6 fill the seven inputs; an array of length 2 sets the first two and leaves
     * five unspecified.
     */
    public ISWbemObjectSet references_(Variant[] optParams0) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte) 2, new Parameter[]{
            ((optParams0 == null) || (optParams0.length <= 0))?Variant.createUnspecifiedParameter():optParams0[0],
            ((optParams0 == null) || (optParams0.length <= 1))?Variant.createUnspecifiedParameter():optParams0[1],
            ((optParams0 == null) || (optParams0.length <= 2))?Variant.createUnspecifiedParameter():optParams0[2],
            ((optParams0 == null) || (optParams0.length <= 3))?Variant.createUnspecifiedParameter():optParams0[3],
            ((optParams0 == null) || (optParams0.length <= 4))?Variant.createUnspecifiedParameter():optParams0[4],
            ((optParams0 == null) || (optParams0.length <= 5))?Variant.createUnspecifiedParameter():optParams0[5],
            ((optParams0 == null) || (optParams0.length <= 6))?Variant.createUnspecifiedParameter():optParams0[6],
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Seven unspecified parameters, then the result set pointer.
     */
    public ISWbemObjectSet references_() throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Slot 18 puts the sink first and an async context after the seven inputs of references_, nine
     * elements in all.
     */
    public void referencesAsync_(IDispatch objWbemSink, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(18, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            (strResultClass == null)?PTR_NULL:new Const(strResultClass),
            (strRole == null)?PTR_NULL:new Const(strRole),
            bClassesOnly,
            bSchemaOnly,
            (strRequiredQualifier == null)?PTR_NULL:new Const(strRequiredQualifier),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * Indices 0 to 7 fill the eight positions after the sink; with a null array all eight are
     * unspecified.
     */
    public void referencesAsync_(IDispatch objWbemSink, Variant[] optParams1) throws ComException {
        invokeStandardVirtualMethod(18, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
            ((optParams1 == null) || (optParams1.length <= 3))?Variant.createUnspecifiedParameter():optParams1[3],
            ((optParams1 == null) || (optParams1.length <= 4))?Variant.createUnspecifiedParameter():optParams1[4],
            ((optParams1 == null) || (optParams1.length <= 5))?Variant.createUnspecifiedParameter():optParams1[5],
            ((optParams1 == null) || (optParams1.length <= 6))?Variant.createUnspecifiedParameter():optParams1[6],
            ((optParams1 == null) || (optParams1.length <= 7))?Variant.createUnspecifiedParameter():optParams1[7],
        });
    }

    /**
     * Sink followed by eight unspecified parameters for slot 18.
     */
    public void referencesAsync_(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(18, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Slot 19: the method name BStr stays a typed position, the in-parameters object and value set
     * follow the IDispatch cast rule, and a fresh ISWbemObjectImpl is passed last to receive the
     * output object.
     */
    public ISWbemObject execMethod_(BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte) 2, new Parameter[]{
            (strMethodName == null)?PTR_NULL:new Const(strMethodName),
            (objWbemInParameters == null)?PTR_NULL:new Const((Parameter) objWbemInParameters),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemOutParameters == null)?PTR_NULL:new Pointer(objWbemOutParameters),
        });
        return objWbemOutParameters;
    }

    /**
     * The method name is never replaced; indices 0 to 2 fill the in-parameters, flags and value
     * set positions. Passing a one-element array sends only in-parameters and leaves flags and
     * value set unspecified.
     */
    public ISWbemObject execMethod_(BStr strMethodName, Variant[] optParams1) throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte) 2, new Parameter[]{
            (strMethodName == null)?PTR_NULL:new Const(strMethodName),
            ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
            ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
            ((optParams1 == null) || (optParams1.length <= 2))?Variant.createUnspecifiedParameter():optParams1[2],
            (objWbemOutParameters == null)?PTR_NULL:new Pointer(objWbemOutParameters),
        });
        return objWbemOutParameters;
    }

    /**
     * Sends only the method name, then three unspecified parameters and the output pointer.
     */
    public ISWbemObject execMethod_(BStr strMethodName) throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte) 2, new Parameter[]{
            (strMethodName == null)?PTR_NULL:new Const(strMethodName),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemOutParameters == null)?PTR_NULL:new Pointer(objWbemOutParameters),
        });
        return objWbemOutParameters;
    }

    /**
     * Slot 20 keeps both the sink and the method name as fixed leading positions and adds an async
     * context at the end; nothing is returned.
     */
    public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(20, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            (strMethodName == null)?PTR_NULL:new Const(strMethodName),
            (objWbemInParameters == null)?PTR_NULL:new Const((Parameter) objWbemInParameters),
            iFlags,
            (objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter) objWbemNamedValueSet),
            (objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter) objWbemAsyncContext),
        });
    }

    /**
     * Indices 0 to 3 fill in-parameters, flags, value set and context; an array of length 3 leaves
     * only the context unspecified.
     */
    public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, Variant[] optParams2) throws ComException {
        invokeStandardVirtualMethod(20, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            (strMethodName == null)?PTR_NULL:new Const(strMethodName),
            ((optParams2 == null) || (optParams2.length <= 0))?Variant.createUnspecifiedParameter():optParams2[0],
            ((optParams2 == null) || (optParams2.length <= 1))?Variant.createUnspecifiedParameter():optParams2[1],
            ((optParams2 == null) || (optParams2.length <= 2))?Variant.createUnspecifiedParameter():optParams2[2],
            ((optParams2 == null) || (optParams2.length <= 3))?Variant.createUnspecifiedParameter():optParams2[3],
        });
    }

    /**
     * Sink and method name followed by four unspecified parameters for slot 20.
     */
    public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName) throws ComException {
        invokeStandardVirtualMethod(20, (byte) 2, new Parameter[]{
            (objWbemSink == null)?PTR_NULL:new Const((Parameter) objWbemSink),
            (strMethodName == null)?PTR_NULL:new Const(strMethodName),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
        });
    }

    /**
     * Goes through native slot 21 and returns what it writes into a new ISWbemObjectImpl, whereas
     * clone() further down makes no native call at all.
     */
    public ISWbemObject clone_() throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(21, (byte) 2, new Parameter[]{
            (objWbemObject == null)?PTR_NULL:new Pointer(objWbemObject),
        });
        return objWbemObject;
    }

    /**
     * Slot 22 writes into a new BStr through the Pointer; the returned holder is that same BStr.
     */
    public BStr getObjectText_(Int32 iFlags) throws ComException {
        BStr strObjectText = new BStr();
        invokeStandardVirtualMethod(22, (byte) 2, new Parameter[]{
            iFlags,
            (strObjectText == null)?PTR_NULL:new Pointer(strObjectText),
        });
        return strObjectText;
    }

    /**
     * Sends an unspecified parameter in place of the flags.
     */
    public BStr getObjectText_() throws ComException {
        BStr strObjectText = new BStr();
        invokeStandardVirtualMethod(22, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            (strObjectText == null)?PTR_NULL:new Pointer(strObjectText),
        });
        return strObjectText;
    }

    /**
     * Slot 23 fills a fresh ISWbemObjectImpl from the given flags and returns it.
     */
    public ISWbemObject spawnDerivedClass_(Int32 iFlags) throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(23, (byte) 2, new Parameter[]{
            iFlags,
            (objWbemObject == null)?PTR_NULL:new Pointer(objWbemObject),
        });
        return objWbemObject;
    }

    /**
     * Same as the previous method with the flags position unspecified.
     */
    public ISWbemObject spawnDerivedClass_() throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(23, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            (objWbemObject == null)?PTR_NULL:new Pointer(objWbemObject),
        });
        return objWbemObject;
    }

    /**
     * Slot 24, same shape as slot 23: flags then result pointer.
     */
    public ISWbemObject spawnInstance_(Int32 iFlags) throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(24, (byte) 2, new Parameter[]{
            iFlags,
            (objWbemObject == null)?PTR_NULL:new Pointer(objWbemObject),
        });
        return objWbemObject;
    }

    /**
     * Flags unspecified for slot 24.
     */
    public ISWbemObject spawnInstance_() throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(24, (byte) 2, new Parameter[]{
            Variant.createUnspecifiedParameter(),
            (objWbemObject == null)?PTR_NULL:new Pointer(objWbemObject),
        });
        return objWbemObject;
    }

    /**
     * Slot 25 writes its answer into a new VariantBool holder; the other object must also be a
     * Parameter at runtime because of the cast, and null is sent as PTR_NULL.
     */
    public VariantBool compareTo_(IDispatch objWbemObject, Int32 iFlags) throws ComException {
        VariantBool bResult = new VariantBool();
        invokeStandardVirtualMethod(25, (byte) 2, new Parameter[]{
            (objWbemObject == null)?PTR_NULL:new Const((Parameter) objWbemObject),
            iFlags,
            (bResult == null)?PTR_NULL:new Pointer(bResult),
        });
        return bResult;
    }

    /**
     * Compares with the flags position left unspecified.
     */
    public VariantBool compareTo_(IDispatch objWbemObject) throws ComException {
        VariantBool bResult = new VariantBool();
        invokeStandardVirtualMethod(25, (byte) 2, new Parameter[]{
            (objWbemObject == null)?PTR_NULL:new Const((Parameter) objWbemObject),
            Variant.createUnspecifiedParameter(),
            (bResult == null)?PTR_NULL:new Pointer(bResult),
        });
        return bResult;
    }

    /**
     * The native method at slot 26 takes only the result pointer, so the array has a single
     * element.
     */
    public ISWbemQualifierSet getQualifiers_() throws ComException {
        ISWbemQualifierSetImpl objWbemQualifierSet = new ISWbemQualifierSetImpl();
        invokeStandardVirtualMethod(26, (byte) 2, new Parameter[]{
            (objWbemQualifierSet == null)?PTR_NULL:new Pointer(objWbemQualifierSet),
        });
        return objWbemQualifierSet;
    }

    /**
     * Slot 27, a single out-pointer filling a new ISWbemPropertySetImpl.
     */
    public ISWbemPropertySet getProperties_() throws ComException {
        ISWbemPropertySetImpl objWbemPropertySet = new ISWbemPropertySetImpl();
        invokeStandardVirtualMethod(27, (byte) 2, new Parameter[]{
            (objWbemPropertySet == null)?PTR_NULL:new Pointer(objWbemPropertySet),
        });
        return objWbemPropertySet;
    }

    /**
     * Slot 28, a single out-pointer filling a new ISWbemMethodSetImpl.
     */
    public ISWbemMethodSet getMethods_() throws ComException {
        ISWbemMethodSetImpl objWbemMethodSet = new ISWbemMethodSetImpl();
        invokeStandardVirtualMethod(28, (byte) 2, new Parameter[]{
            (objWbemMethodSet == null)?PTR_NULL:new Pointer(objWbemMethodSet),
        });
        return objWbemMethodSet;
    }

    /**
     * Slot 29 writes into a plain Variant holder; what the Variant contains is whatever the native
     * side stores there.
     */
    public Variant getDerivation_() throws ComException {
        Variant strClassNameArray = new Variant();
        invokeStandardVirtualMethod(29, (byte) 2, new Parameter[]{
            (strClassNameArray == null)?PTR_NULL:new Pointer(strClassNameArray),
        });
        return strClassNameArray;
    }

    /**
     * Slot 30 fills a new ISWbemObjectPathImpl, the same result type as put_.
     */
    public ISWbemObjectPath getPath_() throws ComException {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(30, (byte) 2, new Parameter[]{
            (objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath),
        });
        return objWbemObjectPath;
    }

    /**
     * Slot 31 fills a new ISWbemSecurityImpl; it is the highest slot used in this class.
     */
    public ISWbemSecurity getSecurity_() throws ComException {
        ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
        invokeStandardVirtualMethod(31, (byte) 2, new Parameter[]{
            (objWbemSecurity == null)?PTR_NULL:new Pointer(objWbemSecurity),
        });
        return objWbemSecurity;
    }

    /**
     * Returns the shared static IID, so two calls return the identical object.
     */
    public IID getIID() {
        return _iid;
    }

    /**
     * Builds a new Java wrapper from this instance without any native call, unlike clone_, which
     * asks slot 21 for its result.
     */
    @Override
    public Object clone() {
        return new ISWbemObjectImpl(this);
    }

}
