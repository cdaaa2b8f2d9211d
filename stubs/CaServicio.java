/*
 * Sustituto (stand-in) del servicio web de la CA, que estas maquinas no alcanzan: un servidor
 * HTTP en loopback que al partir crea su par de llaves y su certificado raiz autofirmado.
 *   POST /afesnp/DescargaInstalador  emite el certificado (DER) de una solicitud pendiente
 *                                    cuyo PIN y contraseña coinciden y no esta firmada con MD5;
 *                                    si no, un texto de error
 *   GET  /ca.cer                     entrega el certificado raiz (DER)
 * Uso: java CaServicio <puerto> <nroSolicitud>:<pin>:<contraseña>:<titular> ...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class CaServicio {

	public final HttpServer servidor;
	public final X509Certificate raiz;
	private final KeyPair llaves;
	private final Map<String, String[]> solicitudes = new HashMap<String, String[]>();

	public CaServicio(int puerto, String... pendientes) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		for (String pendiente : pendientes) {
			String[] campos = pendiente.split(":", 4);
			solicitudes.put(campos[0], Arrays.copyOfRange(campos, 1, 4));
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		llaves = kpg.generateKeyPair();
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		raiz = emitir("CA de prueba " + servidor.getAddress().getPort(), llaves.getPublic());
		byte[] raizDer = raiz.getEncoded();
		servidor.createContext("/ca.cer", ex -> responder(ex, raizDer));
		servidor.createContext("/afesnp/DescargaInstalador", ex -> responder(ex, descargar(ex)));
		servidor.start();
	}

	public static void main(String[] args) throws Exception {
		CaServicio ca = new CaServicio(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("CA de prueba en http://localhost:" + ca.servidor.getAddress().getPort() + "/ca.cer");
	}

	X509Certificate emitir(String titular, PublicKey llave) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(new BigInteger(63, new SecureRandom()));
		gen.setIssuerDN(new X500Principal("CN=CA de prueba " + servidor.getAddress().getPort()));
		gen.setSubjectDN(new X500Principal("CN=" + titular));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		gen.setPublicKey(llave);
		gen.setSignatureAlgorithm("SHA256WithRSA");
		return gen.generate(llaves.getPrivate());
	}

	private byte[] descargar(HttpExchange ex) throws IOException {
		Map<String, String> campos = new HashMap<String, String>();
		for (String par : new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1").split("&")) {
			String[] kv = par.split("=", 2);
			campos.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "ISO-8859-1"));
		}
		String[] solicitud = solicitudes.get(campos.get("txt_nro_sol"));
		if (solicitud == null || !solicitud[0].equals(campos.get("txt_pin")) || !solicitud[1].equals(campos.get("txt_pass"))) {
			return "Numero de solicitud, PIN o contraseña incorrectos".getBytes("UTF-8");
		}
		try {
			NetscapeCertRequest request = new NetscapeCertRequest(Base64.decode(campos.get("txt_pkcs10")));
			if (!request.verify(request.getChallenge())) {
				return "Firma de la solicitud invalida".getBytes("UTF-8");
			}
			// como las CA actuales, rechaza las solicitudes firmadas con MD5
			if (PKCSObjectIdentifiers.md5WithRSAEncryption.equals(request.getSigningAlgorithm().getObjectId())) {
				return "Firma MD5 rechazada".getBytes("UTF-8");
			}
			return emitir(solicitud[2], request.getPublicKey()).getEncoded();
		} catch (Exception e) {
			return ("Solicitud invalida: " + e).getBytes("UTF-8");
		}
	}

	private static void responder(HttpExchange ex, byte[] datos) throws IOException {
		ex.sendResponseHeaders(200, datos.length);
		ex.getResponseBody().write(datos);
		ex.close();
	}
}
