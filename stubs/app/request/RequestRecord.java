// Stand-in for a Guava ListenableFuture<Void> of CameraX (a pending capture request / next-frame wait): completes once.
package app.request;

import java.util.concurrent.CompletableFuture;

public final class RequestRecord extends CompletableFuture<Void> {
}
