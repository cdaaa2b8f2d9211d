package com.belretra.certificate.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Clase que se encarga de encontrar y entregar rutas y archivos que corresponden
 * al sistema de archivos de firefox
 *
 */
public class FireFox {


	/**
	 * Entrega el directorio principal de firefox en windows
	 * 
	 * @return retorna el directorio raiz de los perfiles de firefox si lo encuentra.
	 * null si no encuentra un perfil
	 */
	public static File obtenerRutaPrfiles(){
		File dirProfiles = new File(new File(System.getenv("APPDATA")), "Mozilla/Firefox");

		if (!dirProfiles.exists() || dirProfiles.list() == null || dirProfiles.list().length == 0) {

			System.out.println("no se encontro la carpeta");

			return null;

		}

		return dirProfiles;	
	}

	/**
	 * Entrega el archivo profiles.ini, necesario para comprobar las carpetas donde firefox
	 * guarda los perfiles cargados.
	 * @return {@link File} de profiles.ini
	 */
	public static File obtenerArchivoIni(String dirProfiles){
		File iniFile = new File(dirProfiles, "profiles.ini");

		if (!iniFile.exists() || !iniFile.isFile()) {

			System.out.println("no se encuentra el archivo profiles");

			return null;

		}

		return iniFile;


	}

	/**
	 * Entrega el path que de firefox que apunta a la carpeta madre de los perfiles existentes
	 * 
	 * Atraviesa archivo profiles.ini obteniendo la ruta ("path"). 
	 * Una vez obtenida retorna el path encontrado. Si no se encuentra path retorna null.
	 * 
	 * @return El path que apunta a la carpeta con los perfiles de firefox; 
	 * de lo contrario, null.
	 */
	public static String obtenerPathProfilesIni(String rutaIni){

		String path = null;

		try {
			BufferedReader in = new BufferedReader(new FileReader(rutaIni));
			String linea = "";


			while ((linea = in.readLine()) != null) {
				linea = linea.trim().toLowerCase();
				if (linea.startsWith("path=")) {
					String[] split = linea.split("=");
					System.out.println("split 0:" + split[0]);
					System.out.println("split 1:" + split[1]);
					path =  split[1];
					System.out.println("path: "+path);
					path = path.replace("/", "\\");
					break;
				}
			}
			in.close();

		}catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}


	/**
	 * Crea un archivo de configuración necesario para instanciar el provider de firefox en PKCS11
	 * @return El {@link File} del archivo de configuración
	 */
	public static File crearConfig(String profileFolder){

		try {
			String providerConfig = "name = NSS\r" + "nssSecmodDirectory = "
			+ profileFolder + "\r" + "nssDbMode = readOnly\r" + "nssModule = keystore\r";
			File temp = File.createTempFile("pattern", ".suffix");
			BufferedWriter out = new BufferedWriter(new FileWriter(temp));
			out.write(providerConfig);
			out.close();
			return temp;
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
		
	}


}
