/*
 * Tests each job of the certificate library against a CA server on loopback and against keystores
 * whose contents must start empty for each test. A static CA is started once in iniciar, together
 * with a Swing timer that closes every dialog the library opens and records its text in dialogos.
 * Before each test, almacenesNuevos points the almacenes.dir property at a new temporary folder,
 * resets the servlet URL to the CA and empties dialogos. Each test then calls the library and
 * checks the dialogs and the keystore contents read back through ProviderLoader.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.belretra.certificate.service.client.EjbcaInstaller;
import com.belretra.certificate.service.client.EjbcaRootCertificate;
import com.belretra.certificate.storage.ProviderLoader;
import com.belretra.certificate.storage.Storage;
import com.belretra.sys.tray.Browser;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Un test por trabajo de la libreria, contra los sustitutos de stubs/
 */
class SecurityTest {

	/** Textos de los dialogos que mostro la libreria; un timer de Swing los cierra */
	static final List<String> dialogos = new CopyOnWriteArrayList<String>();
	/**
	 * Shared by all tests; its port is part of every URL built by url, so iniciar must run before
	 * any test.
	 */
	static CaServicio ca;

	@BeforeAll
	static void iniciar() throws Exception {
		// Every 100 ms on the Swing thread, each showing JDialog is taken to hold a JOptionPane as
		// its first component; its message is recorded before the dialog is disposed, so library
		// calls that show dialogs return without a user.
		new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					dialogos.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
					w.dispose();
				}
			}
		}).start();
		// Port 0 lets the system choose a free port; the single pending request is split on ':'
		// into number 77, PIN 1234, password clave and holder Juan Perez.
		ca = new CaServicio(0, "77:1234:clave:Juan Perez");
	}

	@BeforeEach
	void almacenesNuevos(@TempDir Path dir) {
		// A new empty folder per test is why llavero().size() can be expected to be 0 before
		// anything is installed.
		System.setProperty("almacenes.dir", dir.toString());
		// Reset here because sinConexionConLaCa overwrites this property.
		System.setProperty("ejbca.servlet", url("/afesnp/DescargaInstalador"));
		// Cleared so that the indexes used in assertions count only this test's dialogs.
		dialogos.clear();
	}

	static String url(String ruta) {
		return "http://localhost:" + ca.servidor.getAddress().getPort() + ruta;
	}

	static String puertoSinServicio() throws Exception {
		// The socket is closed when the try block ends, so the returned address has a free port
		// with nothing listening, and connecting to it fails.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://localhost:" + s.getLocalPort();
		}
	}

	static KeyStore llavero() {
		// Opened again on every call, so each assertion reads what the library stored rather than
		// an earlier snapshot.
		return new ProviderLoader().loadAppleProvider();
	}

	@Test
	void descargaEInstalaElCertificadoPersonal() throws Exception {
		// PIN 0000 does not match the pending request, so the CA returns an error text; exactly
		// one error dialog and an empty store are expected.
		new EjbcaInstaller().descargarCertEjbca("clave", "0000", "77", "FF");
		assertEquals(List.of("Se produjo un error al descargar el certificado.\n Verifique su PIN, contraseña, número de solicitud y vuelva a intentar."), dialogos);
		assertEquals(0, llavero().size());

		// With the right PIN, the certificate must be stored under alias "" with its private key
		// protected by the password, and must verify against the CA root; the success dialog is
		// index 1 because index 0 came from the failed call.
		new EjbcaInstaller().descargarCertEjbca("clave", "1234", "77", "FF");
		KeyStore ks = llavero();
		X509Certificate cert = (X509Certificate) ks.getCertificate("");
		assertEquals("CN=Juan Perez", cert.getSubjectX500Principal().getName());
		cert.verify(ca.raiz.getPublicKey());
		assertNotNull(ks.getKey("", "clave".toCharArray()));
		assertEquals("Su certificado ha sido instalado correctamente!", dialogos.get(1));

		// la CA responde con la cadena: certificado personal y raiz
		KeyPair kp = new EjbcaInstaller().crearLlaves();
		// The personal certificate DER followed by the root DER; instalarEnBrowser must split this
		// and store a chain of length 2.
		ByteArrayOutputStream cadena = new ByteArrayOutputStream();
		cadena.write(ca.emitir("Juan Perez", kp.getPublic()).getEncoded());
		cadena.write(ca.raiz.getEncoded());
		assertTrue(new Storage().instalarEnBrowser(cadena.toByteArray(), kp, "clave", "FF"));
		assertEquals(2, llavero().getCertificateChain("").length);
	}

	@Test
	void sinConexionConLaCa() throws Exception {
		System.setProperty("ejbca.servlet", puertoSinServicio() + "/afesnp/DescargaInstalador");
		new EjbcaInstaller().descargarCertEjbca("clave", "1234", "77", "FF");
		assertEquals(List.of("No se pudo establecer conexion con el servicio"), dialogos);
		assertEquals(0, llavero().size());
	}

	@Test
	void descargaElCertificadoRaiz() throws Exception {
		// Bytes must match the root exactly; at a port with no service the result is null, and one
		// connection dialog is shown.
		assertArrayEquals(ca.raiz.getEncoded(), new EjbcaRootCertificate().descargarCertificado(url("/ca.cer")).toByteArray());
		assertNull(new EjbcaRootCertificate().descargarCertificado(puertoSinServicio() + "/ca.cer"));
		assertEquals(List.of("No se pudo establecer conexion con el servicio"), dialogos);
	}

	@Test
	void instalaLaRaiz() throws Exception {
		// The root must become a certificate entry whose alias is its serial number in decimal;
		// bytes that are not a certificate give false and an error dialog.
		assertTrue(new Storage().instalarRaiz(ca.raiz.getEncoded()));
		assertTrue(llavero().isCertificateEntry(ca.raiz.getSerialNumber().toString()));
		assertFalse(new Storage().instalarRaiz("no es un certificado".getBytes()));
		assertTrue(dialogos.get(0).startsWith("Se produjo un error al descargar e instalar el certificado."));
	}

	@Test
	void listaLosCertificadosRaiz(@TempDir Path dir) throws Exception {
		// A second root whose server is stopped at once; only its certificate is used.
		CaServicio otra = new CaServicio(0);
		otra.servidor.stop(0);
		String p12 = dir.resolve("sincn.p12").toString();
		// keytool creates a certificate whose DN has no CN, so the full DN "O=Sin CN" is the name
		// expected for it.
		ejecutar(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", p12, "-storetype", "PKCS12",
				"-storepass", "secreto", "-alias", "sincn", "-dname", "O=Sin CN", "-keyalg", "RSA");
		new EjbcaInstaller().descargarCertEjbca("clave", "1234", "77", "FF");
		new Storage().instalarRaiz(ca.raiz.getEncoded());
		new Storage().instalarRaiz(otra.raiz.getEncoded());
		new Storage().instalarRaiz(KeyStore.getInstance(new File(p12), "secreto".toCharArray()).getCertificate("sincn").getEncoded());
		// The CN is expected for roots that have one; the personal certificate of Juan Perez
		// installed above must not be listed. Set.copyOf ignores order and duplicates.
		assertEquals(Set.of("CA de prueba " + ca.servidor.getAddress().getPort(), "CA de prueba " + otra.servidor.getAddress().getPort(), "O=Sin CN"),
				Set.copyOf(new Storage().getCertificateList()));
	}

	@Test
	void eliminaDelAlmacenDeWindows() throws Exception {
		KeyStore ks = KeyStore.getInstance(Browser.EXPLORER_KS);
		ks.load(null, null);
		ks.setCertificateEntry("raiz", ca.raiz);
		ks.store(null, null);
		new Storage().eliminarRegistroKs("raiz");
		// Reloaded so the check sees what the deletion persisted, not the earlier in-memory state.
		ks.load(null, null);
		assertFalse(ks.containsAlias("raiz"));
	}

	@Test
	void abreElAlmacenDeFirefox(@TempDir Path dir) throws Exception {
		// Removing the Firefox folder first checks that the loader returns null when there is no
		// profile.
		File firefox = new File(System.getenv("APPDATA"), "Mozilla/Firefox");
		ejecutar("rm", "-rf", firefox.getPath());
		assertNull(new ProviderLoader().loadFirefoxProvider());

		File perfil = new File(firefox, "perfil.default");
		perfil.mkdirs();
		// One profile whose path is relative to the Firefox folder, holding an NSS database in dbm
		// format with an empty password into which one PKCS12 key with alias prueba is imported.
		Files.writeString(new File(firefox, "profiles.ini").toPath(), "[Profile0]\nName=default\nPath=perfil.default\n");
		String p12 = dir.resolve("prueba.p12").toString();
		ejecutar("certutil", "-N", "-d", "dbm:" + perfil, "--empty-password");
		ejecutar(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", p12, "-storetype", "PKCS12",
				"-storepass", "secreto", "-alias", "prueba", "-dname", "CN=Prueba", "-keyalg", "RSA");
		ejecutar("pk12util", "-i", p12, "-d", "dbm:" + perfil, "-W", "secreto");
		assertEquals(List.of("prueba"), Collections.list(new ProviderLoader().loadFirefoxProvider().aliases()));
	}

	static void ejecutar(String... comando) throws Exception {
		// Errors are merged into the output, which is read fully before waitFor, so a process that
		// writes a lot cannot stall on a full pipe; a non-zero exit fails the test and shows the
		// command and its output.
		Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String salida = new String(proceso.getInputStream().readAllBytes());
		assertEquals(0, proceso.waitFor(), String.join(" ", comando) + "\n" + salida);
	}

	@Test
	void abreElLlavero() throws Exception {
		KeyStore ks = new ProviderLoader().loadAppleProvider();
		assertEquals("Apple", ks.getProvider().getName());
		// The new temporary folder from almacenesNuevos means the keychain has no entries.
		assertEquals(0, ks.size());
	}
}
