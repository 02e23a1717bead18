package com.vivo.unionsdk.open;

/**
 * The game's configuration, handed on to the degraded config request.
 */
public class VivoConfigInfo {
}
