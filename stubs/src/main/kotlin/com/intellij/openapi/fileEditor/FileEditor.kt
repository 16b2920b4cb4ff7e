// Stand-in for the IDE host's file editor.
package com.intellij.openapi.fileEditor

interface FileEditor
