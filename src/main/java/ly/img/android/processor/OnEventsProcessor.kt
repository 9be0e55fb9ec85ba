/*
 * Generates one Java event-accessor class per class that has OnEvent-annotated methods, plus a
 * shared map from each such class to its accessor. During process, each annotated method becomes
 * AccessorValues entries keyed by class and by event name with a thread suffix. Those entries are
 * then rendered into Java source text and written through the Filer. Each generated class path is
 * also collected into put statements for the map class. init must run before process, because
 * process reads the cached ProcessingEnvironment, the Filer and Trees.
 */
package ly.img.android.processor

import com.sun.source.util.Trees
import java.io.IOException
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.Messager
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.TypeElement
import javax.lang.model.util.ElementFilter
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.processor.StateEventsProcessor.Companion.findImglyMainPackageNames
import ly.img.android.processor.StateEventsProcessor.Companion.getMainPackage
import ly.img.android.processor.StateEventsProcessor.Companion.saveImglyMainPackageName
import ly.img.android.processor.StateEventsProcessor.Companion.searchClassSource

/**
 * Gets only OnEvent-annotated elements; generated code targets the Java 8 source level.
 */
@SupportedAnnotationTypes("ly.img.android.pesdk.annotations.OnEvent")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
class OnEventsProcessor : AbstractProcessor() {

    private var filer: Filer? = null
    private var trees: Trees? = null
    private var messager: Messager? = null
    /**
     * Replaced on every process round and read later by createAccessorMap, so it holds the package
     * list of the current round.
     */
    private var modulePackages: ArrayList<String> = arrayListOf()
    /**
     * Set in init; process and createAccessorMap throw if they run before init.
     */
    private lateinit var processingEnvCache: ProcessingEnvironment

    @Synchronized
    override fun init(processingEnv: ProcessingEnvironment) {
        super.init(processingEnv)

        processingEnvCache = processingEnv
        messager = processingEnv.messager
        filer = processingEnv.filer
        trees = Trees.instance(processingEnv)
    }

    /**
     * Declares this processor as an aggregating one for Gradle incremental annotation processing.
     */
    override fun getSupportedOptions(): Set<String> =
        setOf<String>("org.gradle.annotation.processing.aggregating" )

    /**
     * Matches only the two support-library annotation names by their full type string; a match
     * sends the method's calls to the main-thread variants of its events.
     */
    fun hasElementTheMainThreadAnnotation(elem: Element): Boolean {
        return elem.annotationMirrors.any {
            it.annotationType.toString() == "android.support.annotation.MainThread" ||
                it.annotationType.toString() == "android.support.annotation.UiThread"
        }
    }

    override fun process(
        set: MutableSet<out TypeElement>,
        roundEnvironment: RoundEnvironment
    ): Boolean {

        // With no main package the round does nothing and returns false, so the annotations are
        // not claimed.
        val mainPackage = roundEnvironment.getMainPackage() ?: return false
        // The main package is recorded only when the lookup result does not already contain it.
        modulePackages = processingEnvCache.findImglyMainPackageNames(mainPackage)

        if (!modulePackages.contains(mainPackage)) {
            saveImglyMainPackageName(mainPackage)
        }

        // Keyed by declaring class: the superclass name found by the tree scan, or null when there
        // is none.
        val extendList = hashMapOf<String, String?>()
        // Keyed by declaring class: the class the generated accessor extends. A null value here
        // also marks a class whose superclass has not been scanned yet.
        val accessorExtendList = hashMapOf<String, String?>()
        // Inner keys are "<event>.MainThread" or "<event>.Synchrony", plus the reserved keys
        // "initCalls" and "Variables", which are kept out of the event lists.
        val accessorMap = hashMapOf<String /* class path */, HashMap<String /* eventId */, AccessorValues>>()

        ElementFilter.methodsIn(roundEnvironment.getElementsAnnotatedWith(OnEvent::class.java))
            .forEach { elem ->

                val holderType = elem.enclosingElement as TypeElement
                val declaringClass = holderType.qualifiedName.toString()

                // Only the first annotated method seen for a class runs the superclass scan; later
                // methods of that class reuse the stored result.
                if (accessorExtendList[declaringClass] == null) {
                    val superName = parseSuperClassWithOnEventAnnotations(holderType)

                    // For example, superclass "p.Base" gives "p.$Base_EventAccessor", so accessors
                    // form the same chain as their classes; without a superclass, the base
                    // $EventSet is used.
                    accessorExtendList[declaringClass] = superName?.let {
                        "${parsePackageName(it)}.\$${parseClassName(it)}_EventAccessor"
                    } ?: EVENT_SET_MASTER_CLASS

                    extendList[declaringClass] = superName

                }

                val callOnMainThread = hasElementTheMainThreadAnnotation(elem)


                val accessorValuesMap = accessorMap.getOrPut(declaringClass) { HashMap() }
                val config = Config(elem)
                // Each parameter is filled from the state model of its type, e.g. onX(a.Foo f)
                // gives "object.onX(getStateModel(a.Foo.class));"; with no parameters the call is
                // "object.onX();".
                var methodCall =
                    "object.${elem.simpleName}(${elem.parameters.takeIf { it.isNotEmpty() }
                        ?.joinToString(", ") { "getStateModel(${it.asType()}.class)" } ?: ""});"

                // A positive delay adds a TimeOutObject field named after the method to the
                // "Variables" entry. The direct call is then replaced, so both event dispatch and
                // init calls schedule the method rather than call it.
                if (config.triggerDelay > 0) {
                    val variableValues = accessorValuesMap["Variables"] ?: AccessorValues()
                    variableValues.methodSource += """  
                |    private TimeOutObject<$declaringClass> ${elem.simpleName} = new TimeOutObject<$declaringClass>().setCallback(new TimeOutObject.Callback<$declaringClass>() {
                |        @Override
                |        public void onTimeOut($declaringClass object) {
                |            ${methodCall}    
                |        }
                |      });
                """

                    methodCall = """
                |    ${elem.simpleName}.setTimeOut(${config.triggerDelay}, object);
                """

                    accessorValuesMap["Variables"] = variableValues
                }

                val revertEvents = hashSetOf<String>()
                // One method can serve several events. Each event appends the call to the source
                // of its key; e.g. event "A.B" on the main thread uses key "A.B.MainThread" and
                // method "$callEvent_A_B_MAIN_TREAD".
                config.eventNames.forEach { event ->
                    val values = accessorValuesMap.getOrPut("$event.${if (callOnMainThread) "MainThread" else "Synchrony"}") { AccessorValues() }
                    values.methodName =
                        "\$callEvent_" + event.replace('.', '_') + (if (callOnMainThread) "_MAIN_TREAD" else "")
                    values.methodSource += methodCall
                }

                // The "initCalls" entry is created even when it stays empty, so the generated add
                // method always has an entry to read.
                val initEventValues = accessorValuesMap.getOrPut("initCalls") { AccessorValues() }

                if (config.doInitCall) {
                    if (config.eventNames.isNotEmpty()) {
                        // Emits a check such as if (initStates.contains("A") ||
                        // initStates.contains("B")) around the call, wrapped in a main-thread
                        // runnable when the method is marked for the main thread.
                        initEventValues.methodSource += """
                |        if (${config.eventNames
                            .joinToString(" || ") { """initStates.contains("$it")""" }}) {
                ${if (callOnMainThread) """
                |            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                |                @Override
                |                public void run() {
                |                    $methodCall      
                |                }
                |            });
                """ else """
                |            $methodCall
                """
                        }
                |        }"""
                    }
                }
                for (event in revertEvents) {


                    val values = accessorValuesMap.getOrPut("$event.Synchrony") { AccessorValues() }
                    values.methodName =
                        "\$callEvent_" + event.substringBefore(".").replace('.', '_')
                    values.methodSource += methodCall
                }
            }


        // Filled inside the writer lambda, so a class whose source file could not be created gets
        // no map entry.
        var classAccessorMapPuts = ""


        for ((declaringClass, accessorValuesMap) in accessorMap) {
            val packageName = parsePackageName(declaringClass)
            val className = parseClassName(declaringClass)
            // The accessor sits in the same package as its class, e.g. "p.Foo" gives
            // "p.$Foo_EventAccessor".
            val accessorClassName = "\$${className}_EventAccessor"

            val extendsFrom = extendList[declaringClass]
            val accessorExtendsFrom = accessorExtendList[declaringClass]!!

            writeClassFileIfNotExist("$packageName.$accessorClassName") {

                // Event keys only, still carrying their ".MainThread" or ".Synchrony" suffix.
                val accessorEvents = accessorValuesMap.keys.filter { it != "initCalls" && it != "Variables" }
                val alreadyImplementedEvents = hashMapOf<String, String>()
                val superClasses = arrayListOf<TypeElement>()

                // Gathers event keys already handled by an annotated superclass, so this accessor
                // overrides those methods instead of declaring their interfaces again.
                if (extendsFrom != null) {
                    var superClass: TypeElement? =
                        processingEnv.elementUtils.getTypeElement(extendsFrom)
                    // Walks up the superclass chain from the scanned superclass. It stops before
                    // java.lang.Object, when a type is its own superclass, or when no TypeElement
                    // is found.
                    while (superClass != null) {
                        superClasses.add(superClass)
                        val nextSuperClass = superClass.superclass?.let { type ->
                            processingEnv.typeUtils.asElement(type)
                        } as? TypeElement
                        if (nextSuperClass?.qualifiedName.toString() == "java.lang.Object" || nextSuperClass?.qualifiedName.toString() == superClass.qualifiedName.toString())
                            break
                        superClass = nextSuperClass
                    }

                    for (superClassElement in superClasses) {
                        superClassElement.enclosedElements?.forEach {
                            val annotation = it.getAnnotation(OnEvent::class.java)
                            if (annotation != null)
                            {
                                val callOnMainThreadSuper = hasElementTheMainThreadAnnotation(it)

                                for (eventId in annotation.value) {
                                    // Each value maps to the superclass declaring it; that name
                                    // becomes the parameter type of the override generated below.
                                    alreadyImplementedEvents["$eventId.${if (callOnMainThreadSuper) "MainThread" else "Synchrony"}"] = superClassElement.qualifiedName.toString()
                                }
                            }

                        }
                    }
                }


                // Only events that no superclass handles get an interface, e.g. "A.B.Synchrony"
                // becomes "ly.img.android.events.$EventCall_A_B.Synchrony<Foo>".
                val interfacesList = accessorEvents.filter { !alreadyImplementedEvents.keys.contains(it) }

                val interfacesSource =
                    if (interfacesList.isEmpty())
                        ""
                    else
                        "implements\n" + interfacesList.joinToString(",\n") { "ly.img.android.events.\$EventCall_" + "${it.substringBeforeLast('.').replace('.', '_')}.${it.substringAfterLast('.')}<$className>" }

                classAccessorMapPuts += "    classAccessorsMap.put($declaringClass.class, $packageName.$accessorClassName.class);\n"


                // The `|` margins in this template are stripped by trimMargin when the file is
                // written. Overrides for inherited events call super first, then cast the object
                // to this class.
                return@writeClassFileIfNotExist """
                |package $packageName;
                |import ly.img.android.pesdk.utils.ThreadUtils;
                |import ly.img.android.pesdk.utils.TimeOutObject;
                |@Deprecated
                |public class $accessorClassName extends $accessorExtendsFrom $interfacesSource {
                |    private static final String[] eventNames = new String[] {
                ${accessorEvents.filter { it.endsWith(".Synchrony") } .joinToString(",\n", transform = { """
                |        "${it.substringBeforeLast(".")}"
                      """.trimIndent()
                }) }
                |    };
                |    private static final String[] mainThreadEventNames = new String[] {
                ${accessorEvents.filter { it.endsWith(".MainThread") } .joinToString(",\n", transform = { """
                |        "${it.substringBeforeLast(".")}" 
                      """.trimIndent()
                }) }
                |    };
                |
                |    @Override
                |    public synchronized void add(final Object rawObject) {
                |        final $className object = ($className) rawObject;
                |        super.add(object);
                |        ${accessorValuesMap["initCalls"]?.methodSource}  
                |    }
                |    
                |    ${accessorValuesMap["Variables"]?.methodSource ?: ""}
                |
                |    @Override
                |    public String[] getSyncronEventNames() {
                |        return eventNames;
                |    }
                |
                |    @Override
                |    public String[] getMainThreadEventNames() {
                |        return mainThreadEventNames;
                |    }
                |
                ${accessorValuesMap.filter { it.key != "initCalls" && it.key != "Variables" && alreadyImplementedEvents.keys.contains(it.key) }.entries.joinToString("") { (event, values) ->

                    """
                |    @Override
                |    public void ${values.methodName}(${alreadyImplementedEvents[event]} superObject) {
                |        super.${values.methodName}(superObject);
                |        $className object = ($className) superObject;
                |        ${values.methodSource}
                |    }
                |        
                     """
                }

                }
                ${accessorValuesMap.filter { it.key != "initCalls" && it.key != "Variables" && alreadyImplementedEvents.keys.contains(it.key).not() }.entries.joinToString("") { (_, values) ->

                    """
                |    @Override
                |    public void ${values.methodName}($className object) {
                |        ${values.methodSource}
                |    }
                |        
                     """
                }

                }  
                |}
                |"""

            }
        }
        createAccessorMap(mainPackage, classAccessorMapPuts, roundEnvironment)

        return true
    }

    /**
     * Requests the source file from the Filer and writes the provider's text after trimMargin. The
     * Filer throws FilerException, an IOException, when a name is requested twice in one run; that
     * error is only printed, and the provider is not called.
     */
    private fun writeClassFileIfNotExist(
        className: String,
        sourceProvider: () -> String
    ) {
        try {
            val source = filer!!.createSourceFile(className)

            source.delete()

            source.openWriter().apply {
                write(sourceProvider().trimMargin())
                flush()
                close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Writes the map class into "<mainPackage>.events", using this round's module packages and
     * collected put statements.
     */
    private fun createAccessorMap(
        mainPackage: String,
        classAccessorMapPuts: String,
        roundEnvironment: RoundEnvironment
    ) {

        writeClassFileIfNotExist("$mainPackage.events.$EVENT_ACCESSOR_MAP_CLASS_NAME") {
            return@writeClassFileIfNotExist createAccessorMapSource(modulePackages, processingEnvCache, mainPackage, classAccessorMapPuts, roundEnvironment)
        }
    }

    /**
     * Keeps the part after the last dot and then after its first "$", e.g. "a.b.$Foo" gives "Foo".
     */
    private fun parseClassName(classPath: String): String {
        val pack = classPath.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        return pack[pack.size - 1].substringAfter("\$")
    }

    /**
     * Joins every dot-separated part except the last, e.g. "a.b.Foo" gives "a.b"; a name with no
     * dot gives "".
     */
    private fun parsePackageName(classPath: String): String {
        val pack = classPath.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()

        var packageName = ""
        val last = pack.size - 1

        for (i in 0 until last) {
            packageName += if (i == 0) pack[i] else '.' + pack[i]
        }
        return packageName
    }

    private fun parseOnEventAnnotationNames(executableElement: ExecutableElement): List<String> {
        val codeScanner = OnEventAnnotationTreeScanner()
        val tp = trees!!.getPath(executableElement)
        codeScanner.scan(tp, trees)

        return codeScanner.events.filter { it.isNotBlank() }
    }

    /**
     * Parses the type's source tree through Trees and returns the scanner's superclass result,
     * which may be null.
     */
    private fun parseSuperClassWithOnEventAnnotations(typeElement: Element): String? {
        val codeScanner = SuperClassTreeScanner()
        val tp = trees!!.getPath(typeElement)
        codeScanner.scan(tp, trees)

        return codeScanner.superClassWithOnEventAnnotations
    }

    /**
     * Holds the generated method name and the accumulated Java statements for one key.
     */
    private class AccessorValues {
        internal var methodName = ""
        internal var methodSource = ""
    }

    /**
     * Copies the OnEvent values of one method; the method must carry the annotation, or
     * getAnnotation returns null and the first access fails.
     */
    inner class Config(element: ExecutableElement) {
        var triggerDelay: Int
        var doInitCall: Boolean
        var ignoreReverts: Boolean
        var eventNames: List<String>

        init {
            val onEvent = element.getAnnotation(OnEvent::class.java)
            this.eventNames = ArrayList(listOf(*onEvent.value))
            this.doInitCall = onEvent.doInitCall
            this.triggerDelay = onEvent.triggerDelay
            this.ignoreReverts = onEvent.ignoreReverts
        }
    }

    companion object {
        /**
         * Accessors of classes without an annotated superclass extend this class.
         */
        const val EVENT_SET_MASTER_CLASS = "ly.img.android.pesdk.backend.model.state.manager.\$EventSet"
        const val EVENT_ACCESSOR_MAP_CLASS_NAME = "\$EventAccessorMap"
        private const val EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE = "ly.img.android.events"

        /**
         * Builds the source of the map class. Inside the base package "ly.img.android.events" the
         * map is a new HashMap; any other package reuses the static map of that base class, so
         * every module adds to one shared instance.
         */
        fun createAccessorMapSource(
            modulePackages: ArrayList<String>?,
            processingEnv: ProcessingEnvironment?,
            mainPackage: String,
            classAccessorMapPuts: String,
            roundEnvironment: RoundEnvironment): String {
            val packagePath = "$mainPackage.events"
            val superAccessorMap =
                if (packagePath == EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE)
                    "new HashMap<>();\n"
                else
                    "${EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE}.${EVENT_ACCESSOR_MAP_CLASS_NAME}.classAccessorsMap;\n"

            // For each map class found by the search, emits a size() read. Reading that static
            // field forces the class to initialize, so its own put statements run before this
            // class adds its entries.
            val syncSourceCode =
                modulePackages!!.searchClassSource(
                    processingEnv,
                    roundEnvironment,
                    "events",
                    EVENT_ACCESSOR_MAP_CLASS_NAME
                )
                    .joinToString("") {
                        """
            |            $it.classAccessorsMap.size();
                """
                    }
            // The static block runs once, when the class is first loaded; it triggers the other
            // maps and then runs the collected put statements.
            return """
            |package $packagePath;
            |import java.util.HashMap;
            |@SuppressWarnings("deprecation")
            |@ly.img.android.pesdk.annotations.EventDispatcher
            |public final class $EVENT_ACCESSOR_MAP_CLASS_NAME {
            |    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = $superAccessorMap
            |    static {
            $syncSourceCode 
            |       $classAccessorMapPuts  
            |    
            |    }
            |}
            |"""
        }

    }
}
