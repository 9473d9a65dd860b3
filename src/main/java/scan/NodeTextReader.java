package scan;

import br.com.zalnevel.driver.TripService;

/**
 * Hands the tree walk of BetaHelper.captureTree the service that reads each node's text.
 */
public final class NodeTextReader {
    public final TripService service;

    public NodeTextReader(TripService service) {
        this.service = service;
    }
}
