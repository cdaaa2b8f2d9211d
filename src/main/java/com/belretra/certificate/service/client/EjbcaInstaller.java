/*
 * Requests a personal certificate from a CA servlet and installs it together with a freshly
 * generated key. descargarCertEjbca drives the flow. crearLlaves makes a 2048-bit RSA pair, and
 * the public key goes into a Netscape certificate request signed with SHA-256/RSA. That request is
 * DER-encoded and Base64-encoded, then posted by enviarDatosInstalacion along with the challenge
 * password, PIN and request number. The servlet's response bytes and the same key pair are then
 * handed to Storage.instalarEnBrowser.
 */
package com.belretra.certificate.service.client;

import com.belretra.certificate.storage.Storage;
import com.belretra.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class EjbcaInstaller {

	public void descargarCertEjbca(String passwordChallenge, String pin, String nSol, String browser) 
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, 
			InvalidKeyException, SignatureException{

		// Registers BouncyCastle before the request is built and signed; calling this again on a
		// later download leaves the provider list unchanged, since addProvider ignores a name that
		// is already installed.
		Security.addProvider(new BouncyCastleProvider());
		KeyPair kp = crearLlaves();
		AlgorithmIdentifier SHA256_WITH_RSA = new  AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
		NetscapeCertRequest request = new NetscapeCertRequest("1234", SHA256_WITH_RSA, kp.getPublic());
		// Signing has to come before encoding, because the DER structure produced next carries the
		// signature over the public key and challenge.
		request.sign(kp.getPrivate());
		byte[] signed  = request.toASN1Object().getDEREncoded();
		String pkcs10Str = new String(Base64.encode(signed));
		System.out.println("pkcs10Str: "+pkcs10Str);
		System.out.println("nsol: "+nSol);
		ByteArrayOutputStream resp = enviarDatosInstalacion(pkcs10Str, passwordChallenge, pin, nSol);
		// sin respuesta de la CA; el error ya fue informado al usuario
		if(resp == null){
			return;
		}
		
		Storage storage = new Storage();
		
		// The same key pair is passed on so its private key can be stored beside the certificate
		// chain the CA returned.
		boolean instalado = storage.instalarEnBrowser(resp.toByteArray(),kp, passwordChallenge, browser);
		
		if(instalado){
			System.out.println("certificado instalado");
			JOptionPane.showMessageDialog(null, "Su certificado ha sido instalado correctamente!");
		}else{
			System.out.println("error en la instalación");
		}
	}

	/**
	 * Posts the request as a URL-encoded form and returns the raw response body. Any failure,
	 * including a network error or a status of 300 or above, shows a dialog and returns null
	 * instead of throwing.
	 */
	public ByteArrayOutputStream enviarDatosInstalacion(String publicKey, String passwordChallenge,
			String pin, String nroSolicitud){
		ByteArrayOutputStream baos = null;
		try {
			//seleccionamos servlet para pedir el certificado
			String servlet = System.getProperty("ejbca.servlet", "https://www.ca-provider.example/afesnp/DescargaInstalador");
			//inicializamos un post request
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The target URL comes from the ejbca.servlet system property, falling back to the
			// built-in address when the property is unset.
			HttpPost httpPost = new HttpPost(servlet);
			List<NameValuePair>parametros = new ArrayList<NameValuePair>();
			parametros.add(new BasicNameValuePair("txt_pin", pin));
			parametros.add(new BasicNameValuePair("txt_pkcs10", publicKey));
			parametros.add(new BasicNameValuePair("txt_pass", passwordChallenge));
			parametros.add(new BasicNameValuePair("txt_nro_sol", nroSolicitud));
			parametros.add(new BasicNameValuePair("navegador", "FF"));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parametros);
			httpPost.setEntity(formEntity);
			HttpResponse response = httpClient.execute(httpPost);
			System.out.println(response.getStatusLine());
			// The body is copied before the connection manager shuts down, since shutdown closes
			// the connection the content stream reads from; reading before the status check also
			// lets an error body be printed.
			baos = Utilities.streamToBaos(response.getEntity().getContent());
			httpClient.getConnectionManager().shutdown();
			System.out.println("RESPUESTA DEL POST: "+baos.toString());
			// Example: a 404 reply becomes an IOException whose message is its status line, which
			// the catch block turns into the dialog and a null return.
			if(response.getStatusLine().getStatusCode() >= 300){
				throw new IOException(response.getStatusLine().toString());
			}
			return baos;
		} catch (Exception e) {
			e.getMessage();
			System.out.println("error obteniendo certificado de la CA");
			JOptionPane.showMessageDialog(null, "No se pudo establecer conexion con el servicio");
			return null;
		}

	}

	/**
	 * Generates a 2048-bit RSA key pair using whichever installed JCA provider supplies RSA.
	 */
	public KeyPair crearLlaves(){

		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.getMessage();
			System.out.println("Error generando el par de llaves");
		}
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		return kp;
	}


}
