import com.belretra.certificate.service.client.EjbcaInstaller;
import com.belretra.certificate.service.client.EjbcaRootCertificate;
import com.belretra.certificate.storage.Storage;

import java.io.ByteArrayOutputStream;

/**
 * Ejemplo de uso de la libreria: instala el certificado raiz de la CA, lista los certificados
 * instalados y obtiene e instala el certificado personal de una solicitud.
 * Uso: java Ejemplo <uri del certificado raiz> <nro de solicitud> <pin> <contraseña>
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		Storage storage = new Storage();
		ByteArrayOutputStream raiz = new EjbcaRootCertificate().descargarCertificado(args[0]);
		if (raiz != null && storage.instalarRaiz(raiz.toByteArray())) {
			System.out.println("Certificado raiz instalado");
		}
		System.out.println("Certificados instalados: " + storage.getCertificateList());
		new EjbcaInstaller().descargarCertEjbca(args[3], args[2], args[1], "FF");
		// los dialogos de Swing dejan viva la JVM
		System.exit(0);
	}
}
