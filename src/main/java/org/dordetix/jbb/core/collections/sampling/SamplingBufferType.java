/*
 * Lists three sampling buffer variants as plain constants without behavior.
 */
package org.dordetix.jbb.core.collections.sampling;

public enum SamplingBufferType
{
    QUEUED, CIRCULAR_ARRAY, RANDOM_ARRAY
}
