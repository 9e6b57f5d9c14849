// Stand-in for the platform's configuration: base of every configuration type.
package com.kabira.platform.switchconfig;

public abstract class Config {
}
