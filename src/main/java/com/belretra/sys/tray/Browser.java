package com.belretra.sys.tray;

/**
 * Almacenes de llaves de los navegadores
 *
 */
public class Browser {

	/** Tipo de {@link java.security.KeyStore} del almacen personal de Internet Explorer (Windows) */
	public static final String EXPLORER_KS = "Windows-MY";
}
