/*
 * Binds a WMI class or instance object, the central type that the other bindings return and
 * accept. Its operations come in families (put_, delete_, instances_, subclasses_, associators_,
 * references_, execMethod_), and each family has a synchronous form and an Async_ form that takes
 * a sink object and returns nothing. Each form is offered in three shapes: every argument typed,
 * the optional arguments packed in a Variant[], or only the required arguments. Accessors expose
 * the object's qualifiers, properties, methods, derivation, path and security.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemObject extends IDispatch {

	String INTERFACE_IDENTIFIER = "{76A6415A-CB41-11D1-8B02-00600806D9B6}";

	/**
	 * put_ writes this object to WMI and returns the path of the stored object; iFlags and the
	 * named-value set adjust the write.
	 */
	ISWbemObjectPath put_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	/**
	 * Here and below, the Variant[] overloads carry the optional arguments as an array, and the
	 * no-argument forms leave them out.
	 */
	ISWbemObjectPath put_(Variant[] params) throws ComException;

	ISWbemObjectPath put_() throws ComException;

	/**
	 * Async variants return nothing; the outcome is delivered to objWbemSink, and
	 * objWbemAsyncContext is passed along so the sink can tell calls apart.
	 */
	void putAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext)
			throws ComException;

	void putAsync_(IDispatch objWbemSink, Variant[] params) throws ComException;

	void putAsync_(IDispatch objWbemSink) throws ComException;

	/**
	 * delete_ removes this object from WMI and takes the same flag and context arguments as put_.
	 */
	void delete_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	void delete_(Variant[] params) throws ComException;

	void delete_() throws ComException;

	void deleteAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet,
			IDispatch objWbemAsyncContext) throws ComException;

	void deleteAsync_(IDispatch objWbemSink, Variant[] params) throws ComException;

	void deleteAsync_(IDispatch objWbemSink) throws ComException;

	/**
	 * instances_ lists the instances of this class as an ISWbemObjectSet, so it is meant to be
	 * called on a class object.
	 */
	ISWbemObjectSet instances_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	ISWbemObjectSet instances_(Variant[] params) throws ComException;

	ISWbemObjectSet instances_() throws ComException;

	void instancesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet,
			IDispatch objWbemAsyncContext) throws ComException;

	void instancesAsync_(IDispatch objWbemSink, Variant[] params) throws ComException;

	void instancesAsync_(IDispatch objWbemSink) throws ComException;

	/**
	 * subclasses_ lists the classes derived from this class.
	 */
	ISWbemObjectSet subclasses_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	ISWbemObjectSet subclasses_(Variant[] params) throws ComException;

	ISWbemObjectSet subclasses_() throws ComException;

	void subclassesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet,
			IDispatch objWbemAsyncContext) throws ComException;

	void subclassesAsync_(IDispatch objWbemSink, Variant[] params) throws ComException;

	void subclassesAsync_(IDispatch objWbemSink) throws ComException;

	/**
	 * associators_ follows associations from this object to related objects. The string arguments
	 * filter by association class, result class, roles and qualifiers, and bClassesOnly and
	 * bSchemaOnly limit the result to class definitions.
	 */
	ISWbemObjectSet associators_(BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole,
			VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredAssocQualifier,
			BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	ISWbemObjectSet associators_(Variant[] params) throws ComException;

	ISWbemObjectSet associators_() throws ComException;

	void associatorsAsync_(IDispatch objWbemSink, BStr strAssocClass, BStr strResultClass, BStr strResultRole,
			BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredAssocQualifier,
			BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext)
			throws ComException;

	void associatorsAsync_(IDispatch objWbemSink, Variant[] params) throws ComException;

	void associatorsAsync_(IDispatch objWbemSink) throws ComException;

	/**
	 * references_ returns the association objects that point at this object, rather than the
	 * objects at their other end, which associators_ returns.
	 */
	ISWbemObjectSet references_(BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
			BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	ISWbemObjectSet references_(Variant[] params) throws ComException;

	ISWbemObjectSet references_() throws ComException;

	void referencesAsync_(IDispatch objWbemSink, BStr strResultClass, BStr strRole, VariantBool bClassesOnly,
			VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet,
			IDispatch objWbemAsyncContext) throws ComException;

	void referencesAsync_(IDispatch objWbemSink, Variant[] params) throws ComException;

	void referencesAsync_(IDispatch objWbemSink) throws ComException;

	/**
	 * execMethod_ runs the named method on this object; objWbemInParameters supplies its
	 * arguments, and the returned object holds the output parameters.
	 */
	ISWbemObject execMethod_(BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags,
			IDispatch objWbemNamedValueSet) throws ComException;

	ISWbemObject execMethod_(BStr strMethodName, Variant[] params) throws ComException;

	ISWbemObject execMethod_(BStr strMethodName) throws ComException;

	void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags,
			IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, Variant[] params) throws ComException;

	void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName) throws ComException;

	/**
	 * clone_ returns a separate copy of this object.
	 */
	ISWbemObject clone_() throws ComException;

	/**
	 * getObjectText_ returns the object's textual MOF form.
	 */
	BStr getObjectText_(Int32 iFlags) throws ComException;

	BStr getObjectText_() throws ComException;

	/**
	 * spawnDerivedClass_ creates a new class derived from this class, and spawnInstance_ creates a
	 * new instance of it; neither result is stored until put_ is called on it.
	 */
	ISWbemObject spawnDerivedClass_(Int32 iFlags) throws ComException;

	ISWbemObject spawnDerivedClass_() throws ComException;

	ISWbemObject spawnInstance_(Int32 iFlags) throws ComException;

	ISWbemObject spawnInstance_() throws ComException;

	/**
	 * compareTo_ tests this object against another for equality; iFlags choose which differences
	 * are ignored.
	 */
	VariantBool compareTo_(IDispatch objWbemObject, Int32 iFlags) throws ComException;

	VariantBool compareTo_(IDispatch objWbemObject) throws ComException;

	ISWbemQualifierSet getQualifiers_() throws ComException;

	ISWbemPropertySet getProperties_() throws ComException;

	ISWbemMethodSet getMethods_() throws ComException;

	/**
	 * getDerivation_ returns a Variant holding the chain of superclass names.
	 */
	Variant getDerivation_() throws ComException;

	/**
	 * getPath_ gives the object's path, which ISWbemObjectPath can split into server, namespace,
	 * class and keys.
	 */
	ISWbemObjectPath getPath_() throws ComException;

	ISWbemSecurity getSecurity_() throws ComException;
}
