package org.dordetix.jbb.core.comm.connectivity.httpgrizzly;

import org.dordetix.jbb.core.comm.connectivity.grizzlynio.NioGrizzlyProvider;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.http.HttpClientFilter;
import org.glassfish.grizzly.http.HttpServerFilter;

/**
 * The frames of {@link NioGrizzlyProvider} carried in HTTP/1.1 requests and responses over
 * kept-alive connections, with Grizzly's HTTP codec.
 */
public class HttpGrizzlyProvider extends NioGrizzlyProvider {

    @Override
    public String getName() {
        return "HTTP_Grizzly";
    }

    @Override
    public String getDescription() {
        return "Grizzly HTTP";
    }

    @Override
    protected Filter[] serverFraming() {
        // HTTP codec first, framing filter after it: reads reach the framing filter as parsed
        // content, and its writes become content the codec encodes.
        return new Filter[] {new HttpServerFilter(), new HttpFramingFilter(true)};
    }

    @Override
    protected Filter[] clientFraming() {
        return new Filter[] {new HttpClientFilter(), new HttpFramingFilter(false)};
    }
}
