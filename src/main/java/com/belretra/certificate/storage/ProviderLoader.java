package com.belretra.certificate.storage;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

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
			File dirFirefox = FireFox.obtenerRutaPrfiles();
			String perfil = FireFox.obtenerPathProfilesIni(FireFox.obtenerArchivoIni(dirFirefox.getPath()).getPath());
			File config = FireFox.crearConfig(new File(dirFirefox, perfil).getPath());
			Provider provider = Security.getProvider("SunPKCS11").configure(config.getPath());
			ks = KeyStore.getInstance("PKCS11", provider);
			ks.load(null, null);
		}catch (Exception e){
			e.getMessage();
			System.out.println("Se produjo un error cargando el almacen de firefox");
		}
		return ks;
	}
}
