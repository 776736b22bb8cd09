/*
 * Stand-in for the AWS Pinpoint SDK's manager, the type that AWSPinpointProvider takes. No
 * Pinpoint SDK runs here.
 */
package com.amazonaws.mobileconnectors.pinpoint;

public class PinpointManager {
}
