/*
 * Spring service that requests a ComProxyInfoData from the local endpoint through a ComProxyHelper
 * and treats a non-zero status as failure. Any BaseServerException, whether thrown by the helper
 * or raised here for a bad status, is logged and turned into a placeholder object, so callers get
 * a result instead of that exception.
 */
package ru.cynelin.agent.server.comproxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.comproxy.domain.ComProxyInfoData;
import ru.cynelin.agent.server.comproxy.domain.ComProxyInfoRequest;

@Service
public class ComProxyBridgeImpl implements ComProxyBridge {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Created directly, not injected, so every bridge instance owns its own helper.
     */
    private final ComProxyHelper helper = new ComProxyHelper();

    @Autowired
    public ComProxyBridgeImpl() {
    }

    @Override
    public ComProxyInfoData getInfo() {
        try {
            ComProxyInfoData response = (ComProxyInfoData) helper.getRequestForObject(new ComProxyInfoRequest(ComProxyInfoData.class, ""));
            if (response.getStatus() != 0) {
                // Status 0 is the only success value; any other status is carried into the
                // exception so the catch below handles it.
                throw new BaseServerException("", response.getStatus());
            }
            return response;
        } catch (BaseServerException e) {
            log.error(e.getMessage(), e);
            // Only the version is set on the placeholder; all other fields keep their defaults.
            return new ComProxyInfoData().setVersion("Не доступно");
        }
    }
}
