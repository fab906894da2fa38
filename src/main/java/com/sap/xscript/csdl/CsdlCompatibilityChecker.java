/*
 * Compares an old and a new CSDL metadata document and sorts every difference into either an
 * accepted change or an error. check walks enum types, simple types, complex types, entity types,
 * data methods, entity sets and singletons in that order, matching each old element to a new one
 * by qualified name or target path. The check* helpers look at matched pairs, and acceptOrReject
 * decides whether a difference is allowed. New elements either inherit the extension flag from
 * their old match or are flagged as extensions if they have none. Any error makes check throw a
 * CsdlException; otherwise accepted changes are logged as a warning, and then queued removals are
 * marked on the old elements.
 */
package com.sap.xscript.csdl;

import com.sap.xscript.core.BooleanFunction;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.CheckProperty;
import com.sap.xscript.core.DebugConsole;
import com.sap.xscript.core.Function1;
import com.sap.xscript.core.IntFunction;
import com.sap.xscript.core.IntMath;
import com.sap.xscript.core.LongFunction;
import com.sap.xscript.core.NullableObject;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.StringOperator;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexTypeList;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataMethodList;
import com.sap.xscript.data.DataSchema;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntitySetList;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityTypeList;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.EnumTypeList;
import com.sap.xscript.data.EnumValue;
import com.sap.xscript.data.ObjectList;
import com.sap.xscript.data.Parameter;
import com.sap.xscript.data.ParameterList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.SimpleType;
import com.sap.xscript.data.SimpleTypeList;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StructureType;

/**
 * One instance compares one pair of documents. The three result lists are filled by check and
 * never cleared, so a second call on the same instance would report the first call's messages
 * again.
 */
public class CsdlCompatibilityChecker {
  
    
    /**
     * Only stores the two documents; no comparison happens until check is called, and both are
     * read back through getters that pass them to CheckProperty.isDefined.
     */
    public CsdlCompatibilityChecker(CsdlDocument oldMetadata_, CsdlDocument newMetadata_) {

        this.setOldMetadata(oldMetadata_);

        this.setNewMetadata(newMetadata_);
    }
    
    
    /**
     * Messages for differences that the flags on the old document permit; check sorts them and
     * logs them as a warning when there are no errors.
     */
    private StringList acceptChanges = new StringList();

    
    /**
     * Top-level old elements (types, data methods, entity sets, singletons) whose removal was
     * accepted; they are marked removed only at the very end of check, after all reporting.
     */
    private ObjectList applyRemovals = new ObjectList();

    
    /**
     * Messages for disallowed differences; if this is non-empty when all passes finish, check
     * throws instead of logging or applying removals.
     */
    private StringList errorMessages = new StringList();
    
    
    /**
     * Used for every non-removal "Changed ..." difference. The only deciding factor is the old
     * document's getCanChangeAnything; there is no per-element flag here, unlike removals, which
     * also consult getCanBeRemoved.
     */
    private void acceptOrReject(String status) {

        if (getOldMetadata().getCanChangeAnything()) {
        
            acceptChanges.add(status);
        }
    
        else {
        
            errorMessages.add(status);
        }
    }
    
    
    /**
     * Runs one pass over the old elements and one over the new elements for each element kind,
     * then reports and finally applies removals. Also sets extension and removed flags on elements
     * of both documents as it goes, so the documents are changed even when it ends by throwing.
     */
    public void check()
    {
        final CsdlDocument oldMetadata = getOldMetadata();
        
        final CsdlDocument newMetadata = getNewMetadata();

        // Old enum types are matched by qualified name; a null lookup in the new document means
        // the type was removed.
        EnumTypeList oldTypes = oldMetadata.getEnumTypes().values();
        
        int oldTypesLength = oldTypes.length();
        
        for (int i = 0;
            
            i < oldTypesLength;
            
            i++) {
        
            EnumType oldType = oldTypes.get(i);
            
            EnumType newType = newMetadata.getEnumTypes().get(oldType.getQualifiedName());
        
            if (newType == null) {

                String status = CharBuffer.join3("Removed enumeration type '", oldType.getQualifiedName(), "'.");
                                    
                // A removal is rejected only when both the element and the document forbid it. For
                // example, getCanBeRemoved false with getCanRemoveAnything true is still accepted
                // and queued.
                if (!oldType.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
        
                else {
            
                    // Queued rather than marked now, so the removed flag is set only if the whole
                    // check ends without errors.
                    applyRemovals.add(oldType);
                
                    acceptChanges.add(status);
                }
            }

            else {

                // Besides comparing, checkEnum copies the old type's extension flag onto the new
                // type.
                checkEnum(oldType, newType);
            }
        }

        // Second pass over the new document: types with no old counterpart are flagged as
        // extensions. Matched types already received their flag from checkEnum, so between both
        // passes every new enum type gets a value.
        EnumTypeList newTypes = newMetadata.getEnumTypes().values();
        
        int newTypesLength = newTypes.length();
        
        for (int i = 0;
            
            i < newTypesLength;
            
            i++) {
        
            EnumType newType = newTypes.get(i);
        
            if (oldMetadata.getEnumTypes().has(newType.getQualifiedName()) == false) {
                
                newType.setExtension(true);
            }
        }

        // Same two-pass pattern for simple types, with checkSimple comparing only the base type.
        SimpleTypeList oldSimpleList = oldMetadata.getSimpleTypes().values();
        
        int oldSimpleListLength = oldSimpleList.length();
        
        for (int i = 0;
            
            i < oldSimpleListLength;
            
            i++) {
        
            SimpleType oldSimple = oldSimpleList.get(i);
            
            SimpleType newSimple = newMetadata.getSimpleTypes().get(oldSimple.getQualifiedName());
            
            if (newSimple == null) {
        
                String status = CharBuffer.join3("Removed simple type '", oldSimple.getQualifiedName(), "'.");
                
                if (!oldSimple.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    applyRemovals.add(oldSimple);
                    
                    acceptChanges.add(status);
                }
            }

            else {

                checkSimple(oldSimple, newSimple);
            }
        }

        SimpleTypeList newSimpleList = newMetadata.getSimpleTypes().values();
        
        int newSimpleListLength = newSimpleList.length();
        
        for (int i = 0;
            
            i < newSimpleListLength;
            
            i++) {
        
            SimpleType newSimple = newSimpleList.get(i);
        
            if (oldMetadata.getSimpleTypes().has(newSimple.getQualifiedName()) == false) {
                
                newSimple.setExtension(true);
            }
        }

        // Complex types go through checkStructure, which compares base type and properties and
        // marks removed properties immediately.
        ComplexTypeList oldComplexList = oldMetadata.getComplexTypes().values();
        
        int oldComplexListLength = oldComplexList.length();
        
        for (int i = 0;
            
            i < oldComplexListLength;
            
            i++) {
        
            ComplexType oldComplex = oldComplexList.get(i);
            
            ComplexType newComplex = newMetadata.getComplexTypes().get(oldComplex.getQualifiedName());
            
            if (newComplex == null) {
        
                String status = CharBuffer.join3("Removed complex type '", oldComplex.getQualifiedName(), "'.");
                
                if (!oldComplex.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    applyRemovals.add(oldComplex);
                    
                    acceptChanges.add(status);
                }
            }

            else {

                checkComplex(oldComplex, newComplex);
            }
        }

        ComplexTypeList newComplexList = newMetadata.getComplexTypes().values();
        
        int newComplexListLength = newComplexList.length();
        
        for (int i = 0;
            
            i < newComplexListLength;
            
            i++) {
        
            ComplexType newComplex = newComplexList.get(i);
        
            if (oldMetadata.getComplexTypes().has(newComplex.getQualifiedName()) == false) {
                
                newComplex.setExtension(true);
            }
        }

        // Entity types use the same structure check plus a comparison of key properties in
        // checkEntity.
        EntityTypeList oldEntityList = oldMetadata.getEntityTypes().values();
        
        int oldEntityListLength = oldEntityList.length();
        
        for (int i = 0;
            
            i < oldEntityListLength;
            
            i++) {
        
            EntityType oldEntity = oldEntityList.get(i);
            
            EntityType newEntity = newMetadata.getEntityTypes().get(oldEntity.getQualifiedName());
            
            if (newEntity == null) {
        
                String status = CharBuffer.join3("Removed entity type '", oldEntity.getQualifiedName(), "'.");
                
                if (!oldEntity.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    applyRemovals.add(oldEntity);
                    
                    acceptChanges.add(status);
                }
            }

            else {

                checkEntity(oldEntity, newEntity);
            }
        }

        EntityTypeList newEntityList = newMetadata.getEntityTypes().values();
        
        int newEntityListLength = newEntityList.length();
        
        for (int i = 0;
            
            i < newEntityListLength;
            
            i++) {
        
            EntityType newEntity = newEntityList.get(i);
        
            if (oldMetadata.getEntityTypes().has(newEntity.getQualifiedName()) == false) {
                
                newEntity.setExtension(true);
            }
        }

        // Data methods are matched by target path rather than by qualified name, so the same
        // method reached through a different path counts as one removal plus one extension.
        DataMethodList oldMethodList = oldMetadata.getDataMethods().values();
        
        int oldMethodListLength = oldMethodList.length();
        
        for (int i = 0;
            
            i < oldMethodListLength;
            
            i++) {
        
            DataMethod oldMethod = oldMethodList.get(i);
            
            DataMethod newMethod = newMetadata.getDataMethods().get(oldMethod.getTargetPath());
            
            if (newMethod == null) {
        
                // The kind word comes from dataMethodKind, e.g. "Removed action import '...'." for
                // an imported action.
                String status
                    = CharBuffer.join5(
                        
                        "Removed ", dataMethodKind(oldMethod), " '", oldMethod.getTargetPath(), "'.");
                
                if (!oldMethod.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    applyRemovals.add(oldMethod);
                    
                    acceptChanges.add(status);
                }
            }

            else {

                checkMethod(oldMethod, newMethod);
            }
        }

        DataMethodList newMethodList = newMetadata.getDataMethods().values();
        
        int newMethodListLength = newMethodList.length();
        
        for (int i = 0;
            
            i < newMethodListLength;
            
            i++) {
        
            DataMethod newMethod = newMethodList.get(i);
        
            if (oldMetadata.getDataMethods().has(newMethod.getTargetPath()) == false) {
                
                newMethod.setExtension(true);
            }
        }

        // Entity sets are matched by target path; checkEntitySet compares only the qualified name
        // of the set's entity type.
        EntitySetList oldEntitySetList = oldMetadata.getEntitySets().values();
        
        int oldEntitySetListLength = oldEntitySetList.length();
        
        for (int i = 0;
            
            i < oldEntitySetListLength;
            
            i++) {
        
            EntitySet oldEntitySet = oldEntitySetList.get(i);
            
            EntitySet newEntitySet = newMetadata.getEntitySets().get(oldEntitySet.getTargetPath());
            
            if (newEntitySet == null) {
        
                String status = CharBuffer.join3("Removed entity set '", oldEntitySet.getTargetPath(), "'.");
                
                if (!oldEntitySet.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    applyRemovals.add(oldEntitySet);
                    
                    acceptChanges.add(status);
                }
            }

            else {

                checkEntitySet(oldEntitySet, newEntitySet);
            }
        }

        EntitySetList newEntitySetList = newMetadata.getEntitySets().values();
        
        int newEntitySetListLength = newEntitySetList.length();
        
        for (int i = 0;
            
            i < newEntitySetListLength;
            
            i++) {
        
            EntitySet newEntitySet = newEntitySetList.get(i);
        
            if (oldMetadata.getEntitySets().has(newEntitySet.getTargetPath()) == false) {
                
                newEntitySet.setExtension(true);
            }
        }

        // Singletons use the EntitySet type but come from their own getSingletons map, so a
        // singleton turned into an entity set shows up as a removal and an addition.
        EntitySetList oldSingletonList = oldMetadata.getSingletons().values();
        
        int oldSingletonListLength = oldSingletonList.length();
        
        for (int i = 0;
            
            i < oldSingletonListLength;
            
            i++) {
        
            EntitySet oldSingleton = oldSingletonList.get(i);
            
            EntitySet newSingleton = newMetadata.getSingletons().get(oldSingleton.getTargetPath());
            
            if (newSingleton == null) {
        
                String status = CharBuffer.join3("Removed singleton '", oldSingleton.getTargetPath(), "'.");
                
                if (!oldSingleton.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    applyRemovals.add(oldSingleton);
                    
                    acceptChanges.add(status);
                }
            }

            else {

                checkSingleton(oldSingleton, newSingleton);
            }
        }

        EntitySetList newSingletonList = newMetadata.getSingletons().values();
        
        int newSingletonListLength = newSingletonList.length();
        
        for (int i = 0;
            
            i < newSingletonListLength;
            
            i++) {
        
            EntitySet newSingleton = newSingletonList.get(i);
        
            if (oldMetadata.getSingletons().has(newSingleton.getTargetPath()) == false) {
                
                newSingleton.setExtension(true);
            }
        }
        
        // Error path: the rest of check (warning and applying removals) is skipped because this
        // block always ends by throwing.
        if (errorMessages.length() != 0) {
            
            // This is an alias, not a copy, so the sort and the hint lines below change
            // errorMessages itself.
            StringList messages = errorMessages;

            // Sorting first places the hint lines, which are appended later, after all sorted
            // messages.
            messages.sort();

            {
                // Extra advice for adding enum members if not enabled...
                
                boolean enumHint = false;
                
                // Length is read before any hint is appended, so this scan covers only real error
                // messages.
                int length = messages.length();

            	for (int i = 0;
                    
                    i < length;
                    
                    i++) {
                    
                	String message = messages.get(i);
                	
                    // Added enumeration members reach errorMessages only when open enumerations
                    // are disabled (see checkEnum), so this prefix signals that case.
                    if (StringFunction.startsWith(message, "Added enumeration member")) {

                		enumHint = true;
                		
                		break;
                	}
                }
                
                if (enumHint) {

                    // The hint depends on whether the old document reports generated proxies:
                    // either regenerate with open enumerations or consult the CsdlDocument
                    // documentation.
                    if (oldMetadata.hasGeneratedProxies()) {
                        
                        messages.add("(Regenerating proxy classes with the '-open:enumerations' option will permit the addition of enumeration members).");
                    }
                
                    else {
                        
                        messages.add("(Please refer to the documentation of 'CsdlDocument.hasOpenEnumerations' in regard to the addition of enumeration members).");
                    }
                }
            }
            
            {
                // Extra advice for removals/changes if not enabled...
                
                for (int i = 0, length = messages.length(); i < length; i++) {
                    
                    String message = messages.get(i);

                    // Every message built through acceptOrReject starts with "Changed", so one
                    // such error is enough to add a single pre-approval hint.
                    if (StringFunction.startsWith(message, "Changed")) {
                        
                        messages.add("(Please refer to the documentation of"
                            + " 'DataService.refreshMetadata' in regard to pre-approval"
                            + " of model element changes).");
                        
                        break;
                    }
                }

                for (int i = 0, length = messages.length(); i < length; i++) {
                    
                    String message = messages.get(i);

                    // All removal messages, for top-level elements, enum members and properties,
                    // start with "Removed".
                    if (StringFunction.startsWith(message, "Removed")) {
                        
                        messages.add("(Please refer to the documentation of"
                            + " 'DataService.refreshMetadata' in regard to pre-approval"
                            + " of model element removals).");
                        
                        break;
                    }
                }
            }
        	
            // The messages are joined with a newline plus four spaces, so each one sits indented
            // under the heading, and the trim strips outer whitespace from the joined text.
            throw CsdlException.withMessage(
                
                CharBuffer.join4(
                    
                    "Incompatible change", messages.length() == 1 ? " was" : "s were",
                    " made to the service metadata:\n    ", StringFunction.trim(messages.join("\n    "))));
       	}
        
        // Reached only when there were no errors; accepted changes are reported as a warning, not
        // thrown.
        if (acceptChanges.length() != 0) {

        	StringList messages = acceptChanges;

            messages.sort();
        	
            // When a main schema exists its name is added to the heading; otherwise mainName stays
            // empty and the heading goes straight to the colon.
            DataSchema mainSchema = newMetadata.getMainSchema();
            
            String mainName = "";
            
            if (mainSchema != null) {
                
                mainName = CharBuffer.join3(

                	" for schema namespace '", ((DataSchema)NullableObject.getValue(mainSchema)).getName(), "'");
            }
            
            String changesWord = "changes";
            
            String authorizedNote = "";
            
            String note = "";
            
            //  Extra advice for changed elements and generated proxies...
            
            if (oldMetadata.hasGeneratedProxies()) {
                
                // Only accepted "Changed" messages trigger the proxy note; accepted removals and
                // open-enum additions do not.
                for (int i = 0, length = messages.length(); i < length; i++) {
                    
                    String message = messages.get(i);

                    message = StringFunction.trim(message);
                    
                    if (StringFunction.startsWith(message, "Changed")) {

                        authorizedNote = "\n    (Note: The authorized changes might be incomatible with the"
                            + " application's generated proxy classes - this might cause exceptions).";
                        
                        break;
                    }
                }
            }
            
            // Only top-level removals land in applyRemovals. Removed enum members and properties
            // are marked directly, so they alone do not switch the wording to "changes/removals"
            // or add the isRemoved note.
            if (applyRemovals.length() != 0) {

                changesWord = CharBuffer.join2(changesWord, "/removals");

                note = "\n    (Note: It is assumed that the application is correctly coded"
                    + " to use 'isRemoved' checks when accessing the removed model elements).";
            }

        	
            // Example heading with two queued removals and a main schema: "One or more authorized
            // changes/removals were found while checking the latest metadata for schema namespace
            // '<name>':", followed by the sorted messages and then the two notes, each of which
            // may be empty.
            DebugConsole.warn(
                
                CharBuffer.join8(

                	"One or more authorized ", changesWord, " were found while checking the latest metadata", mainName, ":\n    ",

                	messages.join("\n    "),

                	authorizedNote,

                	note));
        }

        // Apply removals after reports...

        for (int i = 0, length = applyRemovals.length(); i < length; i++) {
        
            // Items are stored as plain Object, so each one is dispatched by its runtime type to
            // the matching setRemoved.
            Object item = applyRemovals.get(i);
        
            // ComplexType and EntityType both go to the StructureType branch, since checkComplex
            // and checkEntity pass them to checkStructure as StructureType.
            if (item instanceof EnumType) {

                ((EnumType)item).setRemoved(true);
            }
            
            else if (item instanceof EnumValue) {
                
                ((EnumValue)item).setRemoved(true);
            }
            
            else if (item instanceof SimpleType) {
                
                ((SimpleType)item).setRemoved(true);
            }
            
            else if (item instanceof StructureType) {
                
                ((StructureType)item).setRemoved(true);
            }
            
            else if (item instanceof PropertyInfo) {
                
                ((PropertyInfo)item).setRemoved(true);
            }
            
            else if (item instanceof DataMethod) {

                ((DataMethod)item).setRemoved(true);
            }
            
            else if (item instanceof EntitySet) {

                ((EntitySet)item).setRemoved(true);
            }
            
            else {
                
                // Any item of a type not listed above ends the removal loop with an
                // UndefinedException; items before it in the list have already been marked.
                throw new UndefinedException();
            }
        }
    }
    
    
    /**
     * Compares base types only by their quoted simple names, with null rendered as "(none)". For
     * example, no old base and a new base named B gives "Changed base type from (none) to 'B' for
     * '<context name>'.", which acceptOrReject then files.
     */
    private void checkBase(DataType context, DataType oldDataType, DataType newDataType)
    {
        String oldName =
        
            oldDataType != null
            
                ? CharBuffer.join3("'", ((DataType)NullableObject.getValue(oldDataType)).getName(), "'")
                
                : "(none)";
        
        String newName =
        
            newDataType != null
            
                ? CharBuffer.join3("'", ((DataType)NullableObject.getValue(newDataType)).getName(), "'")
                
                : "(none)";
        
        if (StringOperator.notEqual(oldName, newName)) {

            acceptOrReject(
                
                CharBuffer.join7(

                    "Changed base type from ",

                    oldName, " to ", newName, " for '",

                    context.getName(), "'."));
        }
    }

    
    /**
     * Complex types have no extra rules beyond the shared structure comparison.
     */
    private void checkComplex(ComplexType oldType, ComplexType newType)
    { 
        checkStructure(oldType, newType);
    }
    
    
    /**
     * Runs the shared structure comparison first, so property messages come before the key
     * message, though both lists are sorted before output anyway.
     */
    private void checkEntity(EntityType oldType, EntityType newType)
    {
        // Base rules...
    
        checkStructure(oldType, newType);
        
        // Check key properties...
        
        // Sort them by alphabetical order, and compare...
        
        StringList oldKeyList = List_map_PropertyList_StringList.call(oldType.getKeyProperties(),

	        new Function1<PropertyInfo, String>() {
        
            	@Override
            	public String call(PropertyInfo item) {
            	
            	    return item.getName();
            	}
            }
	    );
        
        StringList newKeyList = List_map_PropertyList_StringList.call(newType.getKeyProperties(),
        
            new Function1<PropertyInfo, String>() {
        
            	@Override
            	public String call(PropertyInfo item) {
            	
            	    return item.getName();
            	}
            }
	    );

        // Sorting makes the key check independent of order: keys [B, A] and [A, B] both become "A,
        // B" and produce no message, while renaming a key or adding one does.
        oldKeyList.sort();
        
        newKeyList.sort();

        String oldKeysText = oldKeyList.join(", ");
        
        String newKeysText = newKeyList.join(", ");
        
        if (StringOperator.notEqual(oldKeysText, newKeysText)) {

            acceptOrReject(
                
                CharBuffer.join7(

                    "Changed key properties of entity type '", oldType.getQualifiedName(),

                    "' from [", oldKeysText, "] to [", newKeysText, "]."));
        }
    }
    
    
	/**
	 * Copies the extension flag, then compares only the entity types' qualified names; other
	 * differences between the sets are not examined here.
	 */
	private void checkEntitySet(EntitySet oldSet, EntitySet newSet)
    {
        newSet.setExtension(oldSet.isExtension());
        
        EntityType oldType = oldSet.getEntityType();
        
        EntityType newType = newSet.getEntityType();
        
        if (StringOperator.notEqual(oldType.getQualifiedName(), newType.getQualifiedName())) {
            
            acceptOrReject(
                
                CharBuffer.join7(

                    "Changed entity type of entity set '", oldSet.getTargetPath(),

                    "' from '", oldType.getQualifiedName(), "' to '", newType.getQualifiedName(), "'."));
        }
    }
    

    /**
     * Checks base type, flags setting, member additions, removals and numeric value changes.
     * Member additions follow the open-enumeration setting, not acceptOrReject.
     */
    private void checkEnum(EnumType oldEnum, EnumType newEnum)
    {
        final CsdlDocument oldMetadata = getOldMetadata();
        
        // The new enum inherits the extension flag of its old counterpart, so a type that was
        // itself an extension stays one.
        newEnum.setExtension(oldEnum.isExtension());

        checkBase(oldEnum, oldEnum.getBaseType(), newEnum.getBaseType());

        // Check flags change...
        
        if (oldEnum.isFlags() != newEnum.isFlags()) {
            
            // Example: old non-flags, new flags gives "Changed enumeration flags from 'false' to
            // 'true' for '<qualified name>'.", assuming BooleanFunction.toString yields those
            // words.
            acceptOrReject(

                CharBuffer.join4(

                    CharBuffer.join3(

                        CharBuffer.join2(
                        
                            "Changed enumeration flags from '", BooleanFunction.toString(oldEnum.isFlags())),
                            
                            "' to '",
                            
                            BooleanFunction.toString(newEnum.isFlags())),

                            "' for '", oldEnum.getQualifiedName(),

                            "'."));
        }
        
        // Check for additions (if open enums)...

        for (int i = 0, length = newEnum.getMemberList().length(); i < length; i++) {
            
            // Walks the new members and looks each one up by name in the old enum; a miss means
            // the member was added.
            EnumValue newMember = newEnum.getMemberList().get(i);
            
            EnumValue oldMember = oldEnum.findMember(newMember.getName());
            
            if (oldMember == null) {
                
                String status = CharBuffer.join5(
                    
                    "Added enumeration member '", newMember.getName(), "' to '", newEnum.getName(), "'.");

                // With open enumerations an added member is accepted and flagged as an extension;
                // otherwise it is always an error, even when getCanChangeAnything is true.
                if (oldMetadata.hasOpenEnumerations()) {
                    
                    newMember.setExtension(true);
                
                    acceptChanges.add(status);
                }
                
                else {
                    
                    errorMessages.add(status);
                }
            }
        
            else {
                
            	// Members present in both keep the old member's extension flag.
            	newMember.setExtension(oldMember.isExtension());
            }
        }

        // Check for changes and removals...

        for (int i = 0, length = oldEnum.getMemberList().length(); i < length; i++) {
            
            EnumValue oldMember = oldEnum.getMemberList().get(i);
            
            EnumValue newMember = newEnum.findMember(oldMember.getName());
            
            // Missing-by-name old members are removals; a renamed member therefore shows up as one
            // removal plus one addition.
            if (newMember == null) {
                
                String status = CharBuffer.join5(
                    
                    "Removed enumeration member '", oldMember.getName(), "' from '", oldEnum.getName(), "'.");
                
                if (!oldMember.getCanBeRemoved() && ! oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
                    
                    // Unlike top-level removals, an accepted member removal is marked at once, so
                    // the flag stays set even if check later throws for another error.
                    oldMember.setRemoved(true);
                
                    acceptChanges.add(status);
                }
            }
            
            else {
                
                // Values are compared as longs. For example, member Red changing from 1 to 2 in
                // enum NS.Color gives "Changed enumeration value from '1' to '2' for
                // 'NS.Color/Red'.".
                long oldValue = oldMember.longValue();
                
                long newValue = newMember.longValue();
                
                if (oldValue != newValue) {

                    acceptOrReject(

                        CharBuffer.join6(

                            CharBuffer.join3(

                                CharBuffer.join2(
                                
                                    "Changed enumeration value from '", LongFunction.toString(oldValue)),
                                    
                                    "' to '",
                                    
                                    LongFunction.toString(newValue)),
                                
                                    "' for '", oldEnum.getQualifiedName(), "/", oldMember.getName(),
                                    
                                    "'."));
                }
            }
        }
    }

    
    /**
     * Compares kind, whether the method is overloaded, and, only for non-overloaded methods, the
     * return type and parameters; all differences go through acceptOrReject.
     */
    private void checkMethod(DataMethod oldMethod, DataMethod newMethod)
    {
        newMethod.setExtension(oldMethod.isExtension());
        
        // The kind joins action/function with an optional " import", so turning a function into a
        // function import counts as a kind change.
        String oldKind = dataMethodKind(oldMethod);
        
        String newKind = dataMethodKind(newMethod);
        
        // Check kind changes...
        
        if (StringOperator.notEqual(oldKind, newKind)) {
            
            acceptOrReject(
                
                CharBuffer.join9(
                    
                    "Changed ", oldKind, " '", oldMethod.getTargetPath(), "' to ",

                    newKind, " '", newMethod.getTargetPath(), "'."));
        }

        // Check overload changes...
        
        if (oldMethod.isOverloaded() != newMethod.isOverloaded()) {
            
            // Example message: "Changed function '<path>' from non-overloaded to overloaded";
            // unlike the other messages it has no closing period.
            acceptOrReject(

                CharBuffer.join8(

                    "Changed ", oldKind, " '", oldMethod.getTargetPath(), "' from ",

                    maybeOverloaded(oldMethod), " to ", maybeOverloaded(newMethod)));
        }
        
        // When either side is overloaded, the return type and parameters are not compared at all.
        if (!oldMethod.isOverloaded() && !newMethod.isOverloaded()) {

            // Check return type changes... 
        
            String oldReturn = showTypeName(oldMethod.getReturnType(), oldMethod.isNullable());
            
            String newReturn = showTypeName(newMethod.getReturnType(), newMethod.isNullable());
            
            // Return types are compared as rendered by showTypeName, so nullability counts: "T"
            // against "T?" is a change, and a method with an unknown return type renders as
            // "void".
            if (StringOperator.notEqual(oldReturn, newReturn)) {
            
                acceptOrReject(
                    
                    CharBuffer.join9(
                        
                        "Changed return type of ", oldKind, " '", oldMethod.getTargetPath(), "' from '",

                        oldReturn, "' to '", newReturn, "'."));
            }
            
            // Check parameter changes...
            
            ParameterList oldParams = oldMethod.getParameters();
            
            ParameterList newParams = newMethod.getParameters();
            
            // A count difference is reported, and the loop below still compares the positions both
            // lists share.
            if (oldParams.length() != newParams.length()) {
                
                acceptOrReject(
                    
                    CharBuffer.join2(
                        
                        CharBuffer.join3(
                            
                            CharBuffer.join6(
                                
                                "Changed parameter count of ", oldKind, " '",
                                
                                oldMethod.getTargetPath(), "' from '",
                                
                                IntFunction.toString(oldParams.length())),

                                "' to '",
                                
                                IntFunction.toString(newParams.length())),

                                "'."));
            }
            
            // Parameters are compared by position up to the shorter length. For example, with 3
            // old and 2 new parameters, positions 1 and 2 are compared and the third only shows up
            // in the count message.
            for (int i = 0, length = IntMath.min(oldParams.length(), newParams.length()); i < length; i++) {
            
                Parameter oldParam = oldParams.get(i);
                
                Parameter newParam = newParams.get(i);
                
                // Because matching is positional, swapping two parameters gives name messages for
                // both positions, and type messages if their types differ.
                if (StringOperator.notEqual(oldParam.getName(), newParam.getName())) {
                    
                    acceptOrReject(

                        CharBuffer.join6(
                            
                            CharBuffer.join6(
                                
                                "Changed parameter name of ", oldKind, " '", oldMethod.getTargetPath(),
                                
                                "' parameter #", IntFunction.toString(i + 1)),
                                
                                "' from '",
                                
                                oldParam.getName(),
                                
                                "' to '",
                                
                                newParam.getName(),
                                
                                "'."));
                }

                // Types are compared with nullability included, so making a parameter nullable is
                // reported as a type change.
                String oldParamType = showTypeName(oldParam.getType(), oldParam.isNullable());
                
                String newParamType = showTypeName(newParam.getType(), newParam.isNullable());
                
                if (StringOperator.notEqual(oldParamType, newParamType)) {
                    
                    acceptOrReject(

                        CharBuffer.join2(
                            
                            CharBuffer.join5(
                                
                                "Changed parameter type of ", oldKind, " '", oldMethod.getTargetPath(),
                                
                                "' parameter '"),
                                
                                CharBuffer.join6(
                                    
                                    oldParam.getName(),
                                    
                                    "' from '",
                                    
                                    oldParamType,
                                    
                                    "' to '",
                                    
                                    newParamType,
                                    
                                    "'.")));
                }
            }
        }
    }
    
    
    /**
     * Properties are already matched by name, so only the rendered type (name, list shape and
     * nullability) is compared; the extension flag is copied first.
     */
    private void checkProperty(StructureType parent, PropertyInfo oldProp, PropertyInfo newProp)
    {
        newProp.setExtension(oldProp.isExtension());

        DataType oldDataType = oldProp.getType();
        
        DataType newDataType = newProp.getType();

        String oldTypeName = showTypeName(oldDataType, oldProp.isNullable());
        
        String newTypeName = showTypeName(newDataType, newProp.isNullable());
            
        if (StringOperator.notEqual(oldTypeName, newTypeName)) {

            acceptOrReject(

                CharBuffer.join9(

                    "Changed property type from '", oldTypeName, "' to '", newTypeName, "' for '",

                    parent.getQualifiedName(), "/", oldProp.getName(), "'."));
        }
    }

    
    /**
     * Simple types are checked only for base type changes, after inheriting the old extension
     * flag.
     */
    private void checkSimple(SimpleType oldType, SimpleType newType)
    {
        newType.setExtension(oldType.isExtension());

        checkBase(oldType, oldType.getBaseType(), newType.getBaseType());
    }


    /**
     * Mirrors checkEntitySet for singletons: the extension flag is copied, and only the entity
     * type's qualified name is compared.
     */
    private void checkSingleton(EntitySet oldSingleton, EntitySet newSingleton)
	{
        newSingleton.setExtension(oldSingleton.isExtension());

        EntityType oldType = oldSingleton.getEntityType();
        
        EntityType newType = newSingleton.getEntityType();
        
        if (StringOperator.notEqual(oldType.getQualifiedName(), newType.getQualifiedName())) {

            acceptOrReject(

                CharBuffer.join7(

                    "Changed entity type of singleton '",  (oldSingleton.getTargetPath()),
                    
                    "' from '",
                    
                    oldType.getQualifiedName(),
                    
                    "' to '",
                    
                    newType.getQualifiedName(),
                    
                    "'."));
        }
    }

    
    /**
     * Shared by complex and entity types: compares base types (null when not derived), structural
     * and navigation properties by name, and flags new-only properties as extensions.
     */
    private void checkStructure(StructureType oldType, StructureType newType)
    {
        final CsdlDocument oldMetadata = getOldMetadata();
        
        newType.setExtension(oldType.isExtension());
        
        // Check base types...
        
        checkBase(oldType, oldType.isDerived() ? oldType.getBaseType() : null, newType.isDerived() ? newType.getBaseType() : null);

        // Removal messages use the type's simple name, while property type changes in
        // checkProperty use the qualified name.
        final String context = oldType.getName();

        // Do properties first...

        PropertyInfoList oldPropertyList = oldType.getStructuralProperties();
        
        // Each old structural property is looked up by name in the new type's property map; a miss
        // is a removal.
        for (int i = 0, length = oldPropertyList.length(); i < length; i++) {
            
            PropertyInfo oldProp = oldPropertyList.get(i);
            
            PropertyInfo newProp = newType.getPropertyMap().get(oldProp.getName());
        
            if (newProp == null) {
        
                String status = CharBuffer.join5("Removed structural property '", oldProp.getName(), "' from '", context, "'.");
            
                if (!oldProp.getCanBeRemoved() && !oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    // Accepted property removals are marked immediately rather than queued in
                    // applyRemovals.
                    oldProp.setRemoved(true);
                    
                    acceptChanges.add(status);
                }
            }
        
            else {
        
                checkProperty(oldType, oldProp, newProp);
            }
        }

        // Navigation properties follow the same removal rule and the same type comparison as
        // structural ones.
        PropertyInfoList oldNavigationList = oldType.getNavigationProperties();
        
        for (int i = 0, length = oldNavigationList.length(); i < length; i++) {
            
            PropertyInfo oldNavigation = oldNavigationList.get(i);
            
            PropertyInfo newNavigation = newType.getPropertyMap().get(oldNavigation.getName());
        
            if (newNavigation == null) {
        
                String status = CharBuffer.join5("Removed navigation property '", oldNavigation.getName(), "' from '", context, "'.");
            
                if (!oldNavigation.getCanBeRemoved() && !oldMetadata.getCanRemoveAnything()) {
                    
                    errorMessages.add(status);
                }
                
                else {
            
                    oldNavigation.setRemoved(true);
                    
                    acceptChanges.add(status);
                }
            }
        
            else {
        
                checkProperty(oldType, oldNavigation, newNavigation);
            }
        }

        // Properties found only in the new type become extensions; matched ones already got their
        // flag from checkProperty.
        PropertyInfoList newPropertyList = newType.getPropertyList();
        
        for (int i = 0, length = newPropertyList.length(); i < length; i++) {
            
            PropertyInfo newProp = newPropertyList.get(i);
        
            if (oldType.getPropertyMap().has(newProp.getName()) == false) {
                
                newProp.setExtension(true);
            }
        }
    }
    
    
    /**
     * Yields one of four kinds: action, action import, function or function import. For example,
     * isAction false and isImported true gives "function import".
     */
    private String dataMethodKind(DataMethod method)
    {
        return CharBuffer.join2(method.isAction() ? "action" : "function", method.isImported() ? " import" : "");
    }
    
    
    private CsdlDocument newMetadata_;
    
    
    /**
     * Every read goes through CheckProperty.isDefined with the property's name, rather than
     * returning the raw field.
     */
    private CsdlDocument getNewMetadata() {
        
        return (CsdlDocument)CheckProperty.isDefined(this, "CsdlCompatibilityChecker.newMetadata", newMetadata_);
    }
    
    
    private CsdlDocument oldMetadata_;
    
    
    private CsdlDocument getOldMetadata() {
        
        return (CsdlDocument)CheckProperty.isDefined(this, "CsdlCompatibilityChecker.oldMetadata", oldMetadata_);
    }
    
    
    /**
     * Wording used only in the overload-change message of checkMethod.
     */
    private String maybeOverloaded(DataMethod method)
    {
        return method.isOverloaded() ? "overloaded" : "non-overloaded";
    }


    private void setNewMetadata(CsdlDocument field) {
        
        newMetadata_ = field;
    }


    private void setOldMetadata(CsdlDocument field) {
        
        oldMetadata_ = field;
    }
    

    /**
     * Renders a type for comparison and messages. DataType.unknown becomes "void", and a nullable
     * scalar named T becomes "T?". For lists, nullability attaches to the item: a nullable list of
     * T becomes "(T?)*", while a non-nullable list uses the list type's own name.
     */
    private String showTypeName(DataType type, boolean nullable)
    {
        return (
        
            type == DataType.unknown ?
            
                "void" :
                
                type.isList() ?
                
                    nullable ? CharBuffer.join3("(", type.getItemType().getName(), "?)*") : type.getName() :
                
                    nullable ? CharBuffer.join2(type.getName(), "?") : type.getName());
    }
}
