package com.belretra.certificate.storage;

import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.Provider;

/**
 * Clase creadora de un objeto {@link KeyStore} para acceso y manipulación de llaves
 *
 */
public class ProviderLoader {


	
	/**
	 * Instancia un objeto {@link KeyStore} de provider para Apple ("KeychainStore")
	 * @return {@link KeyStore} creado, de lo contrario se entrega null.
	 */
	public KeyStore loadAppleProvider(){
		
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("KeychainStore", "Apple");
			ks.load(null, null);
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Se produjo un error cargando el almacen de Apple");
		}
		return ks;
	}
	
	/**
	 * Metodo para conectar java con el almacen de firefox
	 * 
	 * @return El {@link KeyStore} creado.
	 * Si se produce un error, se retorna null.
	 */
	public KeyStore loadFirefoxProvider(){
		KeyStore ks = null;
		try{
			@SuppressWarnings("unchecked")
			Constructor c = Class.forName("sun.security.mscapi.SunMSCAPI").getConstructor();
			Provider provider = (Provider)c.newInstance();
			ks = KeyStore.getInstance("PKCS11", provider);
			ks.load(null, null);
		}catch (Exception e){
			e.getMessage();
			System.out.println("Se produjo un error cargando el almacen de windows");
		}
		return ks;
	}
}
