/*
 * Round-trip checks for the naming conventions. A unique run data file made from each category's
 * template must parse back to that category. The group and JVM IDs must be recovered from helper
 * agent names derived from a backend agent name.
 */
package org.dordetix.jbb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;

import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.infra.AgentType;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.StreamUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Names built by the conventions parse back: the run data file name to its run category, and the
 * names of agents and of their helpers to group and JVM ID.
 */
public class ConventionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runDataFileNameParsesBackToItsCategory() throws Exception {
        // NONE is skipped. Every other category must round-trip through its file name template.
        for (Launcher.RunCategory category : Launcher.RunCategory.values()) {
            if (category == Launcher.RunCategory.NONE) {
                continue;
            }
            Path file = StreamUtil.generateUniqueFileName(folder.getRoot().getPath(),
                    Conventions.getRunDataFileNameTemplate(category), 1);
            // The parser receives the full path string, folder included, so the category must
            // still be found behind the directory prefix.
            assertEquals(category, JbbProperties.getRunCategoryFromRunDataFileName(file.toString()));
        }
    }

    @Test
    public void groupAndJvmIdAreReadFromAgentAndHelperNames() {
        String agent = Conventions.getAgentName("Group2", "JVM3", AgentType.BACKEND);
        // The helper name is derived from the agent name, not built from group and JVM directly,
        // so both IDs must survive that derivation.
        String helper = Conventions.getValidationAgentName(agent);
        assertEquals("Group2", Conventions.getGroupID(helper));
        assertEquals("JVM3", Conventions.getJVMID(helper));
        assertEquals("JVM3", Conventions.getJVMID(Conventions.getTransferLogsAgentName(agent)));
        // The controller label carries no JVM ID, so parsing it must give null rather than fail.
        assertNull(Conventions.getJVMID(Conventions.getControllerLabel()));
    }
}
