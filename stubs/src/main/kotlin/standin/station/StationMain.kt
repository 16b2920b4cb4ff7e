// Stand-in for the station desktop app, the IDE's companion. It serves the station socket with the
// project's own NettyServicesServerBase, answers from state set by typed commands (one per line on
// stdin, `help` lists them), prints one line for everything it receives, and calls the IDE's
// endpoints through the project's own StationServicesClientBase.
//   mvn -B -q compile exec:java        (the pom names this main class as exec.mainClass)
//   java -cp <classes>:<dependencies> standin.station.StationMainKt
//        (mvn dependency:build-classpath -Dmdep.outputFile=<file> writes the dependencies)
// System properties: station.version, station.home (holds build.txt and station.log).
package standin.station

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.notifications.NotificationType
import com.intellij.station.comms.common.recents.RecentProjectsResponse.Action
import com.intellij.station.comms.common.recents.RecentProjectsResponse.ConnectionData
import com.intellij.station.comms.common.recents.RecentProjectsResponse.HostStatus
import com.intellij.station.comms.common.recents.RecentProjectsResponse.ProjectIcon
import com.intellij.station.comms.common.recents.RecentProjectsResponse.RecentProject
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.updates.UpdateInfo
import com.intellij.station.comms.common.utils.Image
import com.intellij.station.comms.common.utils.ImageType
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

private val help = """
  ides                                       list the connected IDEs (<ide> below: its number or its pid)
  exit <ide> [force] [restart]               ask the IDE to exit
  focus <ide> [project path]                 ask the IDE to come to the front
  notify <ide> <Info|Warning|Error> <title> <text...> [--chain <id>]
  open <ide> <uri>                           hand a URI to the IDE's protocol handler
  project add <id> <name> <path> [status text]
  project connection <id> <pluginId> <environmentId> <targetIde>
  project action <id> <actionId> <text...>
  project icon <id> <svg file>
  project remove <id>
  projects                                   list the recent projects sent on /recentProjects
  openresult ok|error [message]              how the next openProject ends
  update none|available <full name>|downloading <full name>|ready <full name>|failed
  link <url>                                 set the remote-dev link and send it
  problem <uid> [fatal] <description...> [--fix <text>]...
  noproblem                                  send NoProblemReport
  drop <endpoint> / serve <endpoint>         stop or resume serving an endpoint
  help, quit
  Words with spaces can be put in double quotes.
""".trimIndent()

fun main() {
  // Keeps the console for the station's own lines; -Dorg.slf4j.simpleLogger.defaultLogLevel=info shows the comms logs.
  if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn")
  }
  val job = SupervisorJob()
  val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
  val station = Station(group)
  val server = NettyServicesServerBase(CoroutineScope(job + Dispatchers.Default), station.host)
  // Cancelling the server's scope closes the socket and deletes its file.
  Runtime.getRuntime().addShutdownHook(Thread {
    runBlocking { withTimeoutOrNull(5000) { job.cancelAndJoin() } }
    group.shutdownGracefully()
  })
  runBlocking {
    withTimeout(10_000) { server.isRunning.first { it } }
    say("station $stationVersion (stand-in) pid $stationPid serving ${station.host.bindAddress.path}; log ${Out.logFile}; type help")
    while (true) {
      val line = readlnOrNull() ?: break
      val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
      if (words.isEmpty()) continue
      if (words[0] == "quit") exitProcess(0)
      try {
        station.command(words)
      } catch (e: Exception) {
        say("error: " + if (e is IllegalStateException) e.message else "${e.javaClass.simpleName}: ${e.message}")
      }
    }
    // Once stdin closes, the station keeps serving its endpoints until the process is stopped,
    // since there is no command left to end it.
    say("stdin closed; serving until stopped")
    awaitCancellation()
  }
}

private fun Station.ide(arg: String?): Ide {
  val n = arg?.toLongOrNull() ?: error("which IDE? give its number in `ides` or its pid")
  return (if (n in 1..ides.size) ides[n.toInt() - 1] else ides.find { it.hello.pid == n }) ?: error("no IDE $arg")
}

private suspend fun <Rq, Rs> Ide.call(metaInfo: ServiceMetaInfo<Rq, Rs>, request: Rq) {
  say("-> ${metaInfo.endpoint} (ide pid ${hello.pid}): ${show(request)}")
  val response = withTimeout(30_000) { client.request(metaInfo, request) }
  say("<- ${metaInfo.endpoint}: ${show(response)}")
}

private fun Station.changeProject(id: String, change: (RecentProject) -> RecentProject) = synchronized(projects) {
  val project = projects[id] ?: error("no project $id")
  projects[project.id] = change(project)
}

/** The words before the first [flag], and the words after each [flag] joined by spaces. */
private fun split(words: List<String>, flag: String): Pair<List<String>, List<String>> {
  val groups = mutableListOf(mutableListOf<String>())
  for (word in words) if (word == flag) groups += mutableListOf<String>() else groups.last() += word
  return groups.first() to groups.drop(1).map { it.joinToString(" ") }
}

private suspend fun Station.command(words: List<String>) {
  val arg = { i: Int -> words.getOrNull(i) ?: error("missing argument; see help") }
  val rest = { i: Int -> words.drop(i).joinToString(" ") }
  when (words[0]) {
    "help" -> help.lines().forEach { say(it) }
    "ides" -> {
      if (ides.isEmpty()) say("no IDE connected")
      ides.forEachIndexed { i, ide ->
        val h = ide.hello
        val open = ide.status?.openProjects?.joinToString { it.name } ?: "?"
        say("${i + 1}: ${h.productCode} ${h.version} pid ${h.pid} id ${h.ideId} socket ${h.stationSocketAddress} " +
            "endpoints ${h.knownEndpoints} open projects [$open]")
      }
    }
    "exit" -> ide(words.getOrNull(1)).call(IdeExitService, IdeExitRequest(userInitiated = true, force = "force" in words, restart = "restart" in words))
    "focus" -> ide(words.getOrNull(1)).call(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true, words.getOrNull(2)))
    "notify" -> {
      val (main, chain) = split(words, "--chain")
      val type = NotificationType.entries.find { it.name.equals(arg(2), ignoreCase = true) } ?: error("type is Info, Warning or Error")
      ide(arg(1)).call(IdeNotificationsMetaInfo, IdeNotificationRequest(arg(3), main.drop(4).joinToString(" "), type, chain.firstOrNull()))
    }
    "open" -> ide(arg(1)).call(IdeProtocolHandlerService, IdeProtocolHandlerRequest(arg(2)))
    "projects" -> synchronized(projects) {
      if (projects.isEmpty()) say("no projects")
      projects.values.forEach { say("${it.id}: ${it.displayName} ${it.projectPath} ${it.hostStatus?.statusText ?: ""} connection ${it.connectionData} actions ${it.additionalActions.map { a -> a.actionId }}") }
    }
    "project" -> {
      val id = arg(2)
      when (arg(1)) {
        "add" -> synchronized(projects) {
          // A project added here has no build, icon, provider or branch, its timestamp is the
          // moment of the command, and it gets a host status only when status text is given.
          projects[id] = RecentProject(
            id = id, displayName = arg(3), projectPath = arg(4), providerName = null, providerPath = null, branchName = null,
            ideBuild = null, icon = null, providerIcon = null, activationTimestamp = System.currentTimeMillis(), connectionData = null,
            hostStatus = rest(5).ifEmpty { null }?.let { HostStatus(canOpenProject = true, statusText = it, progressText = null) },
          )
        }
        "connection" -> changeProject(id) { it.copy(connectionData = ConnectionData(arg(3), arg(4), arg(5))) }
        "action" -> changeProject(id) { it.copy(additionalActions = it.additionalActions + Action(arg(3), rest(4))) }
        "icon" -> {
          val image = Image(Files.readAllBytes(Path.of(arg(3))), ImageType.SVG)
          changeProject(id) { it.copy(icon = ProjectIcon(dark = image, light = image)) }
        }
        "remove" -> synchronized(projects) { projects.remove(id) ?: error("no project $id") }
        else -> error("unknown project command; see help")
      }
      say("projects: ${projectList().projects.map { it.id }}, sent to ${recents.broadcast(projectList())} client(s)")
    }
    "openresult" -> {
      openError = when (arg(1)) {
        "ok" -> null
        "error" -> rest(2).ifEmpty { "Could not open the project" }
        else -> error("openresult ok|error [message]")
      }
      say("next openProject: ${openError?.let { "error: $it" } ?: "ok"}")
    }
    "update" -> {
      // No check for updates takes place; the state is whatever this command last set, and it is
      // sent unchanged to every client that asks or is connected.
      update = when (arg(1)) {
        "none" -> IdeUpdatesResponse.NoUpdates
        "available" -> IdeUpdatesResponse.UpdateAvailable(UpdateInfo(rest(2)))
        "downloading" -> IdeUpdatesResponse.UpdateDownloading(UpdateInfo(rest(2)))
        "ready" -> IdeUpdatesResponse.UpdateReadyToInstall(UpdateInfo(rest(2)))
        "failed" -> IdeUpdatesResponse.UpdateFailed
        else -> error("update none|available|downloading|ready|failed")
      }
      say("update state: ${show(update)}, sent to ${updates.broadcast(update)} client(s)")
    }
    "link" -> {
      link = arg(1)
      say("link: $link, sent to ${remoteDev.broadcast(ToolboxToClientMessage.NewLink(link))} client(s)")
    }
    "problem" -> {
      val uid = arg(1).toLongOrNull() ?: error("problem <uid> [fatal] <description...> [--fix <text>]...")
      val (main, fixes) = split(words, "--fix")
      val fatal = main.getOrNull(2) == "fatal"
      val report = ToolboxToClientMessage.ProblemReport(
        uid, main.drop(if (fatal) 3 else 2).joinToString(" "), canSolveItself = false, isFatal = fatal,
        fixActions = fixes, actions = fixes.map { ToolboxToClientMessage.FixAction(it) },
      )
      say("problem sent to ${remoteDev.broadcast(report)} client(s)")
    }
    "noproblem" -> say("sent to ${remoteDev.broadcast(ToolboxToClientMessage.NoProblemReport)} client(s)")
    "drop", "serve" -> {
      val endpoint = arg(1)
      if (all.none { it.metaInfo.endpoint == endpoint }) error("unknown endpoint $endpoint; known: ${all.map { it.metaInfo.endpoint }}")
      if (words[0] == "drop") dropped += endpoint else dropped -= endpoint
      say("serving ${host.knownEndpoints}, announced to ${discovery.broadcast(hello())} IDE(s)")
    }
    else -> say("unknown command ${words[0]}; type help")
  }
}
