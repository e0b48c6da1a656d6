// Stand-in for Fabric's Kit (crash reporting SDK, not served by any registry): a kit that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
