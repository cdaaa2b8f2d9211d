package com.belretra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilidades generales
 *
 */
public class Utilities {

	/**
	 * Lee un stream completo
	 * @param in el stream a leer
	 * @return un {@link ByteArrayOutputStream} con todos los bytes leidos
	 */
	public static ByteArrayOutputStream streamToBaos(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		in.transferTo(baos);
		in.close();
		return baos;
	}
}
