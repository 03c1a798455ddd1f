/*
 * Java declaration of the COM dispatch interface for a WMI namespace connection. It covers
 * fetching, deleting and enumerating objects, running queries and event queries, walking
 * associations and references, and calling methods. Nearly every operation is a blocking call that
 * returns an object, object set or event source, paired with an Async twin that takes a sink
 * IDispatch first and returns nothing. Each is further overloaded three ways by how optional
 * arguments are supplied, and security settings come from getSecurity_.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

/**
 * Extended by ISWbemServicesEx, which is the type ISWbemRefresher's add methods require as their
 * service argument.
 */
public interface ISWbemServices extends IDispatch {
    /**
     * GUID string for this COM interface, distinct from the one ISWbemServicesEx declares.
     */
    String INTERFACE_IDENTIFIER = "{76A6415C-CB41-11D1-8B02-00600806D9B6}";

    /**
     * Full form: object path, an Int32 flag word, and a named-value set passed as a bare
     * IDispatch.
     */
    ISWbemObject get(BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    /**
     * In this form the object path is itself among the optional values, unlike delete, where the
     * path is a fixed first argument.
     */
    ISWbemObject get(Variant[] optionalParams) throws ComException;

    /**
     * Passes none of the optional values, not even an object path.
     */
    ISWbemObject get() throws ComException;

    /**
     * Async forms take the sink as their first argument and return void, so results are delivered
     * to the sink; the trailing async-context IDispatch travels along with them.
     */
    void getAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void getAsync(IDispatch objWbemSink, Variant[] optionalParams) throws ComException;

    void getAsync(IDispatch objWbemSink) throws ComException;

    /**
     * delete returns nothing, so a failure shows up only as a ComException.
     */
    void delete(BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    void delete(BStr strObjectPath, Variant[] optionalParams) throws ComException;

    void delete(BStr strObjectPath) throws ComException;

    void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Variant[] optionalParams) throws ComException;

    void deleteAsync(IDispatch objWbemSink, BStr strObjectPath) throws ComException;

    /**
     * Yields an ISWbemObjectSet for a class name, with the same three-way overload as the other
     * calls.
     */
    ISWbemObjectSet instancesOf(BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet instancesOf(BStr strClass, Variant[] optionalParams) throws ComException;

    ISWbemObjectSet instancesOf(BStr strClass) throws ComException;

    void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Variant[] optionalParams) throws ComException;

    void instancesOfAsync(IDispatch objWbemSink, BStr strClass) throws ComException;

    /**
     * Like get, the shorter subclassesOf forms carry the superclass among the optional values, so
     * subclassesOf() names no class at all.
     */
    ISWbemObjectSet subclassesOf(BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet subclassesOf(Variant[] optionalParams) throws ComException;

    ISWbemObjectSet subclassesOf() throws ComException;

    void subclassesOfAsync(IDispatch objWbemSink, BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void subclassesOfAsync(IDispatch objWbemSink, Variant[] optionalParams) throws ComException;

    void subclassesOfAsync(IDispatch objWbemSink) throws ComException;

    /**
     * The query overloads call their flag parameter lFlags rather than iFlags, but it is the same
     * Int32 flag word. The query language is a separate BStr only in this full form.
     */
    ISWbemObjectSet execQuery(BStr strQuery, BStr strQueryLanguage, Int32 lFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet execQuery(BStr strQuery, Variant[] optionalParams) throws ComException;

    ISWbemObjectSet execQuery(BStr strQuery) throws ComException;

    void execQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 lFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execQueryAsync(IDispatch objWbemSink, BStr strQuery, Variant[] optionalParams) throws ComException;

    void execQueryAsync(IDispatch objWbemSink, BStr strQuery) throws ComException;

    /**
     * The full associatorsOf form has eleven positional parameters. Four BStr filters follow the
     * path, then come the two VariantBool switches, then two more qualifier BStrs. Swapping BStr
     * arguments still compiles but silently changes the filter.
     */
    ISWbemObjectSet associatorsOf(BStr strObjectPath, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredAssocQualifier, BStr strRequiredQualifier, Int32 lFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet associatorsOf(BStr strObjectPath, Variant[] optionalParams) throws ComException;

    ISWbemObjectSet associatorsOf(BStr strObjectPath) throws ComException;

    void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredAssocQualifier, BStr strRequiredQualifier, Int32 lFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath, Variant[] optionalParams) throws ComException;

    void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath) throws ComException;

    /**
     * Mirrors associatorsOf with fewer filters: result class and role, the same two VariantBool
     * switches, then one required qualifier.
     */
    ISWbemObjectSet referencesTo(BStr strObjectPath, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 lFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet referencesTo(BStr strObjectPath, Variant[] optionalParams) throws ComException;

    ISWbemObjectSet referencesTo(BStr strObjectPath) throws ComException;

    void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 lFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath, Variant[] optionalParams) throws ComException;

    void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath) throws ComException;

    /**
     * Returns an ISWbemEventSource rather than an object set.
     */
    ISWbemEventSource execNotificationQuery(BStr strQuery, BStr strQueryLanguage, Int32 lFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemEventSource execNotificationQuery(BStr strQuery, Variant[] optionalParams) throws ComException;

    ISWbemEventSource execNotificationQuery(BStr strQuery) throws ComException;

    void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 lFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery, Variant[] optionalParams) throws ComException;

    void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery) throws ComException;

    /**
     * Input parameters are passed as an IDispatch and the result is one ISWbemObject; the
     * two-argument form supplies no input parameters.
     */
    ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName, Variant[] optionalParams) throws ComException;

    ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName) throws ComException;

    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, Variant[] optionalParams) throws ComException;

    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName) throws ComException;

    /**
     * The trailing underscore follows the scripting property name Security_. The returned
     * ISWbemSecurity holds the impersonation, authentication and privilege settings.
     */
    ISWbemSecurity getSecurity_() throws ComException;
}
