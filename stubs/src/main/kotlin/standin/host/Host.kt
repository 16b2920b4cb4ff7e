// Stand-in for the IDE host: a plain container that reads META-INF/plugin.xml and serves the
// plug-in's services, extensions, listeners, actions, registry keys and notification groups.
package standin.host

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.notification.Notification
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.popup.JBPopup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Timer
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import kotlin.system.exitProcess

object Host {
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** One registration line of plugin.xml: the element's qualified name and its attributes. */
  class Registration(val name: String, val attributes: Map<String, String>) {
    operator fun get(key: String): String? = attributes[key]
  }

  val registrations: List<Registration>
  val pluginId: String
  private val serviceBindings = HashMap<String, String>()
  private val beanClasses = HashMap<String, String>()

  init {
    val stream = Host::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                 ?: error("META-INF/plugin.xml not found")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    pluginId = root.getElementsByTagName("id").item(0)?.textContent?.trim() ?: ""
    val list = ArrayList<Registration>()
    for (section in root.children()) {
      when (section.tagName) {
        "extensions" -> {
          val ns = section.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
          section.children().forEach { list.add(Registration("$ns.${it.tagName}", it.attributeMap())) }
        }
        "extensionPoints" -> section.children().forEach {
          val attributes = it.attributeMap()
          attributes["beanClass"]?.let { bean -> beanClasses[attributes.getValue("qualifiedName")] = bean }
        }
        "applicationListeners" -> section.children().forEach { list.add(Registration("listener", it.attributeMap())) }
        "actions" -> section.children().forEach { addActions(it, null, list) }
      }
    }
    registrations = list
    list.filter { it.name == "com.intellij.applicationService" && it["serviceInterface"] != null }
      .forEach { serviceBindings[it["serviceInterface"]!!] = it["serviceImplementation"]!! }
  }

  private fun addActions(element: Element, group: String?, list: MutableList<Registration>) {
    val attributes = element.attributeMap().toMutableMap()
    if (group != null) attributes["group"] = group
    list.add(Registration(element.tagName, attributes))
    if (element.tagName == "group") element.children().forEach { addActions(it, attributes["id"], list) }
  }

  fun registrations(name: String): List<Registration> = registrations.filter { it.name == name }

  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> serviceIfCreated(type: Class<T>): T? = type.cast(services[type])

  /**
   * Unlike the IDE, which fails for an unregistered service, a class with no binding here is
   * created as its own service.
   */
  @Synchronized
  fun <T : Any> service(type: Class<T>): T {
    services[type]?.let { return type.cast(it) }
    val implementation = serviceBindings[type.name]?.let { Class.forName(it) } ?: type
    val instance = type.cast(instantiate(implementation))
    keepState(instance)
    services[type] = instance
    return instance
  }

  private val states = ConcurrentHashMap<String, Any>()

  /** A @State service gets the state kept under its name earlier in the run, and keeps its own. */
  @Suppress("UNCHECKED_CAST")
  private fun keepState(instance: Any) {
    // Nothing is written to disk, unlike the IDE, so kept state is lost when the process ends.
    val component = instance as? PersistentStateComponent<Any> ?: return
    val name = instance.javaClass.getAnnotation(State::class.java)?.name ?: return
    states[name]?.let { component.loadState(it) }
    component.getState()?.let { states[name] = it }
  }

  /** Creates a class through its no-argument or (CoroutineScope) constructor, or takes its object. */
  fun instantiate(type: Class<*>): Any {
    type.kotlinObject()?.let { return it }
    val constructors = type.declaredConstructors
    constructors.firstOrNull { it.parameterCount == 0 }?.let { it.isAccessible = true; return it.newInstance() }
    val withScope = constructors.first { it.parameterCount == 1 && it.parameterTypes[0] == CoroutineScope::class.java }
    withScope.isAccessible = true
    return withScope.newInstance(CoroutineScope(SupervisorJob(scope.coroutineContext.job) + Dispatchers.Default))
  }

  private val extensions = ConcurrentHashMap<String, List<Any>>()

  /** Extension instances of an extension point: its bean class filled from attributes, or the implementation class. */
  fun extensions(name: String): List<Any> = extensions.computeIfAbsent(name) {
    // Extensions come in plugin.xml order; an order attribute does not sort them as it does in the
    // IDE.
    registrations(name).map { registration ->
      val bean = beanClasses[name]
      if (bean != null) fill(Class.forName(bean).getDeclaredConstructor().newInstance(), registration)
      else instantiate(Class.forName(registration["implementation"] ?: registration["instance"]!!))
    }
  }

  private fun fill(bean: Any, registration: Registration): Any {
    for ((key, value) in registration.attributes) {
      var type: Class<*>? = bean.javaClass
      while (type != null) {
        val field = type.declaredFields.firstOrNull { it.name == key }
        if (field != null) { field.isAccessible = true; field.set(bean, value); break }
        type = type.superclass
      }
    }
    return bean
  }

  private val listeners = ConcurrentHashMap<String, List<Any>>()

  /** Application listeners registered for a topic, by the topic's class name. */
  fun listeners(topic: String): List<Any> = listeners.computeIfAbsent(topic) {
    registrations("listener").filter { it["topic"] == topic }.map { instantiate(Class.forName(it["class"]!!)) }
  }

  /** Notifications shown during the run, latest last. */
  val notifications: MutableList<Notification> = CopyOnWriteArrayList()

  /** Popups shown during the run, latest last. */
  val popups: MutableList<JBPopup> = CopyOnWriteArrayList()

  /** Runs the application initialized listeners, as the IDE does once it has started. */
  fun runApplicationListeners() = runBlocking {
    extensions("com.intellij.applicationInitializedListener").forEach { (it as ApplicationInitializedListener).execute() }
  }

  fun runProjectActivities(project: Project) = runBlocking {
    extensions("com.intellij.postStartupActivity").forEach { (it as ProjectActivity).execute(project) }
  }

  /** Ends the IDE process; a test may set it to watch exits instead. */
  var exit: (restart: Boolean) -> Unit = { exitProcess(0) }

  /**
   * The host's own exit: a moment later (its exit sequence saves and closes first), on its UI thread,
   * it disposes the application (the scopes of its services end, so the IDE's server removes its
   * socket), then ends the process.
   */
  fun exitLater(restart: Boolean) = Timer(500) {
    scope.cancel()
    thread { runBlocking { withTimeoutOrNull(10_000) { scope.coroutineContext.job.join() } }; exit(restart) }
  }.apply { isRepeats = false }.start()

  fun println(line: String) = kotlin.io.println("[ide] $line")

  private fun Element.children(): List<Element> {
    val nodes = childNodes
    return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>()
  }

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  private fun Class<*>.kotlinObject(): Any? =
    try { getDeclaredField("INSTANCE").takeIf { java.lang.reflect.Modifier.isStatic(it.modifiers) }?.get(null) } catch (_: NoSuchFieldException) { null }
}
