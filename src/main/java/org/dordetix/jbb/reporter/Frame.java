/*
 * A serializable unit of run data that can return a form of itself prepared for submission.
 */
package org.dordetix.jbb.reporter;

import java.io.Serializable;

public interface Frame extends Serializable {

    Frame cleanForSubmission(CleanForSubmissionContext ctx);
}
