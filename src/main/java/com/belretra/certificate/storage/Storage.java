/*
 * Reads and writes certificate entries in the Apple KeychainStore obtained from ProviderLoader.
 * getCertificateList, instalarEnBrowser and instalarRaiz each load a fresh keychain instance per
 * call. instalarEnBrowser and instalarRaiz parse CA response bytes with BouncyCastle's X.509
 * factory and persist changes with store(null, null). eliminarRegistroKs works on a separate store
 * type named by Browser.EXPLORER_KS. Errors are reported through dialogs or console messages and
 * surface to callers as false, null or a normal return.
 */
package com.belretra.certificate.storage;

import com.belretra.sys.tray.Browser;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase para acceder/escribir objetos de almacenamiento
 *
 */
public class Storage {
	
	/**
	 * Lists the subject CN of each trusted-certificate entry; key entries are only printed and
	 * never returned. Any failure, including a keychain that did not load, yields null rather than
	 * an empty list.
	 */
	public List<String> getCertificateList(){

		try{
			ProviderLoader pl = new ProviderLoader();
			KeyStore ks = pl.loadAppleProvider();
			Enumeration<String> en = ks.aliases();
			List<String> certificateList = new ArrayList<String>();
			String aliasKey = null;
			while (en.hasMoreElements()) {
				aliasKey = en.nextElement();
				X509Certificate cert = (X509Certificate) ks.getCertificate(aliasKey);
				// sin CN se usa el nombre completo del sujeto
				String[] nombre = cert.getSubjectDN().getName().split("CN=");
				// Example: the subject CN=Demo, O=Org splits into an empty string and Demo, O=Org,
				// and the text before the first comma gives Demo.
				String cn = nombre.length > 1 ? nombre[1].split(",")[0] : nombre[0];
				if(ks.isKeyEntry(aliasKey)){
					System.out.println("aliaskey key entry: "+aliasKey);
					System.out.println(cn);
				}else if(ks.isCertificateEntry(aliasKey)){
					System.out.println("aliaskey cer entry: "+aliasKey);
					System.out.println(cn);
					certificateList.add(cn);
				}else{
					System.out.println("No hay keyEntry");
				}	
			}
			return certificateList;
		}catch (Exception e){
			System.out.println("error cargando la lista de certificados");
			e.getMessage();
			return null;
		}
	}
	
	/**
	 * Parses the response as one or more X.509 certificates and stores them as the chain of a key
	 * entry holding the given private key, protected by keyPassword. Returns false after a dialog
	 * on any error.
	 */
	public boolean instalarEnBrowser(byte[] certResponse, KeyPair keyPair, String keyPassword, String browser){
		try{
			ProviderLoader pl = new ProviderLoader();
			KeyStore ks = pl.loadAppleProvider();
			CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
			Collection c = cf.generateCertificates(new ByteArrayInputStream(certResponse));
			if(c.size() == 0){
				System.out.println("ERR");
				System.out.println("no hay certificados en la respuesta");
			}else{
				System.out.println("OK");
				System.out.println("Certificados en respuesta: "+c.size());
			}
			Iterator i = c.iterator();
			// The chain keeps the order in which certificates appear in the response, so certs[0]
			// is the first one parsed. An empty response ends in the catch block, at the latest at
			// the certs[0] access.
			X509Certificate[] certs = new X509Certificate[c.size()];      
			int count = 0;
			while(i.hasNext()){
				certs[count] = (X509Certificate)i.next();
				System.out.println("certificado:\n"+certs[count].toString());
				count++;
			}
			ks.setKeyEntry("", keyPair.getPrivate(), keyPassword.toCharArray(), certs);	
			System.out.println(certs[0].getPublicKey());
			ks.store(null, null);
			return true;
		}catch (Exception e){
			JOptionPane.showMessageDialog(null, "Se produjo un error al descargar el certificado.\n Verifique su PIN, contraseña, número de solicitud y vuelva a intentar.");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Installs only the first certificate of the response as a trusted entry aliased by its serial
	 * number in decimal; for example, serial 0x1A gives alias 26.
	 */
	public boolean instalarRaiz(byte[] certResponse){
		try{
			ProviderLoader pl = new ProviderLoader();
			KeyStore ks = pl.loadAppleProvider();
			CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
			Collection c = cf.generateCertificates(new ByteArrayInputStream(certResponse));
			if(c.size() == 0){
				System.out.println("ERR");
				System.out.println("no hay certificados en la respuesta");
			}else{
				System.out.println("OK");
				System.out.println("Certificados en respuesta: "+c.size());
			}
			Iterator i = c.iterator();
			X509Certificate[] certs = new X509Certificate[c.size()];      
			int count = 0;
			while(i.hasNext()){
				certs[count] = (X509Certificate)i.next();
				count++;
			}
			System.out.println(certs[0].getSerialNumber());
			ks.setCertificateEntry(certs[0].getSerialNumber().toString(), certs[0]);
			ks.store(null, null);
			return true;
		}catch (Exception e){
			JOptionPane.showMessageDialog(null, "Se produjo un error al descargar e instalar el certificado.\n"
					+ "Causas posibles: \n-El equipo que está usando no cuenta con conexión a internet.\n"
					+"-El certificado que está intentando instalar ya se encontraba instalado previamente.\n"
					+"-No cuenta con permisos de administrador sobre el equipo.");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Elimina registros del almacén de explorer
	 * @param entry el nombre del registro
	 */
	public void eliminarRegistroKs(String entry){
		try{
			// The store is loaded fresh on every call. Exceptions are caught and only logged to
			// the console, so callers get no signal whether the delete took effect.
			KeyStore ks = KeyStore.getInstance(Browser.EXPLORER_KS);
			ks.load(null, null);
			ks.deleteEntry(entry);
		} catch (Exception e){
			e.getMessage();
			System.out.println("No se pudo eliminar el registro");
		}
		System.out.println("Borrado");
	}
	
	
	
	
}
