/*
 * Visitor that writes each stats frame's profile data, through its toString, as one line to the
 * given writer.
 */
package org.dordetix.jbb.reporter;

import java.io.PrintWriter;

import org.dordetix.jbb.infra.ProfileData;

public class DataPrinterVisitor implements Visitor {

    private final PrintWriter pw;


    public DataPrinterVisitor(PrintWriter pw) {
        this.pw = pw;
    }

    @Override
    public void visit(StatsFrame point) {
        final ProfileData profileData = point.getProfileData();
        pw.println(profileData.toString());
    }

    @Override
    public boolean shouldRun() {
        // This visitor runs unconditionally.
        return true;
    }


}
