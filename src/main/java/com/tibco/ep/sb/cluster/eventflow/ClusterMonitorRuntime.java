/*
 * Copies a ClusterMonitor configuration into a managed object keyed by engine name. Each command
 * becomes a managed CommandRuntime, and each of its parameters a managed Parameter. The
 * constructor fills empty strings when an authentication block is absent and turns commands and
 * parameter maps into arrays. getConfiguration finds the object for an engine through the
 * ByEngineName key. The delete trigger removes the nested command and parameter objects when the
 * runtime is deleted.
 */
package com.tibco.ep.sb.cluster.eventflow;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.streambase.configuration.clustermonitor.AuthenticationCredentials;
import com.tibco.ep.streambase.configuration.clustermonitor.ClusterMonitor;
import com.tibco.ep.streambase.configuration.clustermonitor.Command;

/**
 * Managed object construct duplicating the values in the ClusterMonitor configuration.
 *
 */
@Key(name = ClusterMonitorRuntime.BY_ENGINE_NAME_KEY, fields = ClusterMonitorRuntime.ENGINE_NAME_KEY_FIELD)
@Managed
public final class ClusterMonitorRuntime implements DeleteTrigger {
   public static final String BY_ENGINE_NAME_KEY = "ByEngineName";

   // Field name constants
   public static final String ENGINE_NAME_KEY_FIELD = "engineName";

   /**
    * One name/value pair from a command's parameter map. It is a managed object of its own, so
    * uponDelete deletes it explicitly.
    */
   @Managed
   public static class Parameter {
      public final String name;
      public final String value;

      Parameter(final String name, final String value) {
         this.name = name;
         this.value = value;
      }

   }

   /**
    * Holds one configured command with its target, output table and collection interval, and its
    * parameters flattened into an array.
    */
   @Managed
   public static class CommandRuntime {
      public final String commandName;
      public final String targetName;
      public final Parameter[] parameters;
      public final String tableName;
      public final int collectionIntervalSeconds;

      CommandRuntime(final String name, final String target, final Map<String> parameters, final String tableName, final int collectionIntervalSeconds) {
         commandName = name;
         targetName = target;
         this.tableName = tableName;
         this.collectionIntervalSeconds = collectionIntervalSeconds;
         // A null map gives a null array rather than an empty one, and uponDelete checks for that.
         // A map {a=1, b=2} becomes two Parameters in the map's key iteration order.
         if (parameters != null) {
            this.parameters = new Parameter[parameters.size()];
            int paramIndex = 0;
            for (final String paramName : parameters.keySet()) {
               this.parameters[paramIndex++] = new Parameter(paramName, parameters.get(paramName));
            }
         } else {
            this.parameters = null;
         }
      }

   }

   // Common field
   public final String engineName;

   // Configuration fields
   public final String dtmUserName;
   public final String dtmPassword;
   public final String eventFlowUserName;
   public final String eventFlowPassword;
   /**
    * Same length and order as the configured commands; a zero-length array when none are
    * configured.
    */
   public final CommandRuntime[] commands;
   public final int rowAgeLimitSeconds;
   public final int rowCheckIntervalSeconds;

   ClusterMonitorRuntime(final ClusterMonitor config) {
      // The key value always comes from this engine's name, not from the configuration, so every
      // runtime built on one engine shares one key value.
      engineName = Common.ENGINE_NAME;
      AuthenticationCredentials authenticationCredentials = config.administrationAuthentication;
      // A missing authentication block gives empty user name and password, never null.
      if (!ManagedObject.isEmpty(authenticationCredentials)) {
         dtmUserName = authenticationCredentials.userName;
         dtmPassword = authenticationCredentials.password;
      } else {
         dtmUserName = "";
         dtmPassword = "";
      }
      authenticationCredentials = config.eventFlowAuthentication;
      if (!ManagedObject.isEmpty(authenticationCredentials)) {
         eventFlowUserName = authenticationCredentials.userName;
         eventFlowPassword = authenticationCredentials.password;
      } else {
         eventFlowUserName = "";
         eventFlowPassword = "";
      }
      commands = initializeCommands(config.commands);
      rowAgeLimitSeconds = config.rowAgeLimitSeconds;
      rowCheckIntervalSeconds = config.rowCheckIntervalSeconds;

   }

   /**
    * Needs a non-null source array; a zero-length one returns an empty result early.
    */
   private CommandRuntime[] initializeCommands(final Command[] sourceCommands) {
      final CommandRuntime[] commands = new CommandRuntime[sourceCommands.length];
      final int numCommands = sourceCommands.length;
      if (numCommands == 0) {
         return commands;
      }
      int commandIndex = 0;
      for (final Command sourceCommand : sourceCommands) {
         commands[commandIndex++] = new CommandRuntime(sourceCommand.commandName, sourceCommand.targetName, sourceCommand.parameters, sourceCommand.tableName,
                 sourceCommand.collectionIntervalSeconds);
      }
      return commands;
   }

   /**
    * Get current configuration
    *
    * @param engineName engine name
    * @param lockMode lock mode
    * @return current configuration
    */
   public static ClusterMonitorRuntime getConfiguration(final String engineName, final LockMode lockMode) {
      // Builds a ByEngineName key query with engineName as its only field value and returns the
      // single match under the requested lock. Callers check the result with ManagedObject.isEmpty
      // before using it.
      final KeyManager<ClusterMonitorRuntime> keyManager = new KeyManager<>();
      final KeyQuery<ClusterMonitorRuntime> keyQuery = keyManager.createKeyQuery(ClusterMonitorRuntime.class, ClusterMonitorRuntime.BY_ENGINE_NAME_KEY);
      final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
      keyFieldValueList.add(ClusterMonitorRuntime.ENGINE_NAME_KEY_FIELD, engineName);
      keyQuery.defineQuery(keyFieldValueList);
      return keyQuery.getSingleResult(lockMode);
   }

   /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // The managed object reference tells instances with the same engine name apart in logs.
      return "engineName = " + engineName + ", objr = " + ManagedObject.objectToReference(this);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.kabira.platform.DeleteTrigger#uponDelete()
    */
   @Override
   public void uponDelete() {
      // The command and parameter objects are separate managed objects that would otherwise
      // remain. They are deleted here, each command's parameters before the command itself.
      for (final CommandRuntime command : commands) {
         // Commands without parameters have a null parameter array
         if (command.parameters != null) {
            for (final Parameter param : command.parameters) {
               ManagedObject.delete(param);
            }
         }
         ManagedObject.delete(command);
      }
   }

}
