/*
 * Sends Ant's build output to an abstract addTrace method instead of a print stream, which
 * subclasses implement. buildFinished reports success or failure and decides how much of the error
 * to include. messageLogged filters events by msgOutputLevel and formats them like DefaultLogger,
 * with a padded task label before each line.
 */
package com.velvevo.m.ge.generator.ant;

import eu.scenari.commons.log.ILogMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AntLoggerBase extends DefaultLogger {
  public abstract void addTrace (@NotNull String pMsg, @NotNull ILogMsg.LogType pLogType);
  
  @Override
  public void buildFinished(BuildEvent event) {
    Throwable vError = event.getException();
    StringBuffer vMessage = new StringBuffer();
    if (vError == null) {
      vMessage.append('\n');
      vMessage.append(getBuildSuccessfulMessage());
    } else {
      vMessage.append('\n');
      vMessage.append(getBuildFailedMessage());
      vMessage.append('\n');
      // With the usual levels (for example MSG_WARN, which is 1, against MSG_VERBOSE, which is 3),
      // a BuildException shows only its toString. Other throwables, or a level of verbose or
      // above, get the full stack trace.
      if (Project.MSG_VERBOSE > msgOutputLevel && vError instanceof BuildException) {
        vMessage.append(vError.toString()).append('\n');
      } else {
        vMessage.append(StringUtils.getStackTrace(vError));
      }
    }
    addTrace(vMessage.toString(), vError == null ? ILogMsg.LogType.Info : ILogMsg.LogType.Error);
  }

  /**
   * Reprend le fonctionnement de la classe parent en routant la sortie vers addTrace.
   */
  @Override
  public void messageLogged(BuildEvent pEvent) {
    int vPriority = pEvent.getPriority();
    // In Ant, lower priority numbers are more severe (MSG_ERR is 0, MSG_DEBUG is 4), so an event
    // passes when its priority is at or below the configured level.
    if (vPriority <= msgOutputLevel) {
      StringBuffer vMessage = new StringBuffer();
      if (pEvent.getTask() == null || emacsMode) {
        vMessage.append(pEvent.getMessage());
      }
      else {
        String name = pEvent.getTask().getTaskName();
        String label = "[" + name + "] ";
        // If the label is longer than LEFT_COLUMN_SIZE, size is negative and no padding is added.
        int size = LEFT_COLUMN_SIZE - label.length();
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < size; i++) {
          tmp.append(" ");
        }
        tmp.append(label);
        label = tmp.toString();
        Pattern vNoAlphaNum = Pattern.compile("\\W");
        try {
          BufferedReader r = new BufferedReader(new StringReader(pEvent.getMessage()));
          String line = r.readLine();
          boolean first = true;
          // If the message has no lines at all, only the label is output.
          do {
            if (!first) {
              vMessage.append('\n');
            }
            else if (line == null) {
              // avoid empty messages
              vMessage.append(label);
              break;
            }
            first = false;

            // A line made only of non-word characters, such as "----", is dropped, but the newline
            // added before it is kept.
            if (vNoAlphaNum.matcher(line).replaceAll("").length() > 0) {
              vMessage.append(label).append(line);
            }
            line = r.readLine();
          }
          while (line != null);
        }
        catch (IOException e) {
          vMessage.append(label).append(pEvent.getMessage());
        }
      }
      Throwable ex = pEvent.getException();
      if (Project.MSG_DEBUG <= msgOutputLevel && ex != null) {
        vMessage.append(StringUtils.getStackTrace(ex));
      }
      // Only MSG_ERR maps to Error; warnings and every other priority are traced as Info.
      addTrace(vMessage.toString(), vPriority != Project.MSG_ERR ? ILogMsg.LogType.Info : ILogMsg.LogType.Error);
    }
  }
}
