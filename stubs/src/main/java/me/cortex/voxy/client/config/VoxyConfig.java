// Stand-in for Voxy's VoxyConfig: the LOD render distance in sections.
package me.cortex.voxy.client.config;

public final class VoxyConfig {
    public static final VoxyConfig CONFIG = new VoxyConfig();

    public int sectionRenderDistance = 16;
}
