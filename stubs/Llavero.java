/*
 * Sustituto (stand-in) del llavero de Apple ("KeychainStore" del provider "Apple") y del
 * almacen personal de Windows ("Windows-MY" del provider "SunMSCAPI"), que estas maquinas
 * no tienen. Cada almacen guarda sus entradas en un archivo BKS de BouncyCastle dentro de la
 * carpeta que indica la propiedad de sistema "almacenes.dir" (por defecto ~/.almacenes):
 * load(null, null) lo lee y store(null, null) lo escribe; en el de Windows cada borrado
 * se escribe al instante. Se registran con -Djava.security.properties=stubs/java.security.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.security.Provider;

import org.bouncycastle.jce.provider.JDKKeyStore;

public class Llavero extends JDKKeyStore {

	private static final char[] CLAVE = "almacen".toCharArray();

	private File archivo() {
		File dir = new File(System.getProperty("almacenes.dir", System.getProperty("user.home") + "/.almacenes"));
		dir.mkdirs();
		return new File(dir, getClass().getSimpleName() + ".bks");
	}

	@Override
	public void engineLoad(InputStream in, char[] clave) throws IOException {
		super.engineLoad(null, null);
		if (archivo().exists()) {
			try (InputStream arch = new FileInputStream(archivo())) {
				super.engineLoad(arch, CLAVE);
			}
		}
	}

	@Override
	public void engineStore(OutputStream out, char[] clave) throws IOException {
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		super.engineStore(datos, CLAVE);
		Files.write(archivo().toPath(), datos.toByteArray());
	}

	public static class AlmacenWindows extends Llavero {
		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			super.engineDeleteEntry(alias);
			try {
				engineStore(null, null);
			} catch (IOException e) {
				throw new KeyStoreException(e);
			}
		}
	}

	public static class Apple extends Provider {
		public Apple() {
			super("Apple", "1.0", "Sustituto del llavero de Apple");
			put("KeyStore.KeychainStore", Llavero.class.getName());
		}
	}

	public static class SunMSCAPI extends Provider {
		public SunMSCAPI() {
			super("SunMSCAPI", "1.0", "Sustituto del almacen de Windows");
			put("KeyStore.Windows-MY", AlmacenWindows.class.getName());
		}
	}
}
