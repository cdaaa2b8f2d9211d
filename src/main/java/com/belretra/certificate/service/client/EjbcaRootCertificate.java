/*
 * Downloads a certificate from a given address with HTTP GET and returns the raw response bytes,
 * or null after a connection-error dialog.
 */
package com.belretra.certificate.service.client;

import com.belretra.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EjbcaRootCertificate {
	
	/**
	 * Permite descargar un certificado desde
	 * la ca de ejbca
	 * @param uri direccion del certificado
	 * @return el contenido descargado, o null si falla
	 */
	public ByteArrayOutputStream descargarCertificado(String uri){
		ByteArrayOutputStream baos = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpClient.execute(httpget);
			// Content is copied before shutdown closes the connection; a status of 300 or above
			// then throws, and the catch block discards the copied body by returning null.
			baos = Utilities.streamToBaos(response.getEntity().getContent());
			httpClient.getConnectionManager().shutdown();
			if(response.getStatusLine().getStatusCode() >= 300){
				throw new IOException(response.getStatusLine().toString());
			}
		} catch (Exception e) {
			baos = null;
			e.printStackTrace();
			System.out.println("error obteniendo certificado de la CA");
			JOptionPane.showMessageDialog(null, "No se pudo establecer conexion con el servicio");	
		}
		return baos;
	}

}
