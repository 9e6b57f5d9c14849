// Stand-in for the platform's configuration: one version of loaded configurations.
package com.kabira.platform.switchconfig;

import java.util.List;

public class Version {

    private final List<Config> m_configs;

    public Version(final Config... configs) {
        m_configs = List.of(configs);
    }

    public List<Config> getConfigs() {
        return m_configs;
    }
}
