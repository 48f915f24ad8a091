/*
 * Tests the app's update check against a local HTTP server bound to the port and path of the URL
 * in assets/atualizar.json. Before each test the server is started; its handler counts requests
 * and answers 200 with whatever JSON `remoto` holds at that moment. `aviso` sets that body first,
 * then starts `Principal`, fires the page-finished event by hand and polls for the JavaScript the
 * app evaluated. It then cuts the JSON argument out of that call. The tests check the notice
 * fields, the link opened outside the app, the case with no notice and the Play Store link.
 */
package obvenex.app;

import static obvenex.app.Iniciar.pedido;
import static obvenex.app.Iniciar.webDe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// O arquivo de versao remoto e servido aqui, na porta que assets/atualizar.json indica.
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoTest {

  /**
   * Parsed local asset; the tests read its `url` for the server and its `pagina` as the expected
   * non-store link.
   */
  private JSONObject local;
  private HttpServer servidor;
  /**
   * Incremented on the server's handler thread and read on the test thread, hence atomic.
   */
  private final AtomicInteger pedidos = new AtomicInteger();
  /**
   * Written by the test thread before launch and read by the handler thread, so volatile makes the
   * new body visible.
   */
  private volatile String remoto;
  private Principal tela;
  private WebView web;

  @Before
  public void servir() throws Exception {
    local = new JSONObject(new String(RuntimeEnvironment.getApplication().getAssets()
        .open("atualizar.json").readAllBytes(), StandardCharsets.UTF_8));
    URL url = new URL(local.getString("url"));
    // Backlog 0 lets HttpServer pick its default; only the port of the asset's URL is taken, so
    // the host part is not checked.
    servidor = HttpServer.create(new InetSocketAddress(url.getPort()), 0);
    servidor.createContext(url.getPath(), troca -> {
      pedidos.incrementAndGet();
      byte[] corpo = remoto.getBytes(StandardCharsets.UTF_8);
      // Content length is the exact UTF-8 byte count, so the client sees a complete fixed-length
      // body.
      troca.sendResponseHeaders(200, corpo.length);
      troca.getResponseBody().write(corpo);
      troca.close();
    });
    servidor.start();
  }

  @After
  public void parar() {
    // Delay 0 frees the port at once so the next test can bind it again.
    servidor.stop(0);
  }

  // Inicia o app com a pagina carregada e devolve o aviso entregue a ela, ou null.
  private JSONObject aviso(int codigo) throws Exception {
    // The body is assigned before the activity is built so the app's request, made after launch,
    // gets this version; per the tests codigo 2 yields a notice and 1 does not.
    remoto = "{\"codigo\": " + codigo + ", \"versao\": \"9.9\", \"capitulos\": 7}";
    tela = Robolectric.buildActivity(Principal.class).setup().get();
    web = webDe(tela);
    // Robolectric's WebView never reports page load, so the notice can only be delivered after
    // this manual call.
    web.getWebViewClient().onPageFinished(web, Iniciar.BASE + "/");
    String js = Iniciar.avisoEntregue(web);
    // Each launch must make exactly one version request, so this also catches duplicate checks.
    assertEquals(1, pedidos.get());
    // The delivered script is a call whose last argument is the JSON; for `f({...})` the substring
    // runs from after the last '(' to before the final ')'.
    return js == null ? null
        : new JSONObject(js.substring(js.lastIndexOf('(') + 1, js.length() - 1));
  }

  @Test
  public void avisaDaVersaoNovaEAbreOLinkForaDoApp() throws Exception {
    JSONObject aviso = aviso(2);
    assertEquals("9.9", aviso.getString("versao"));
    assertEquals(7, aviso.getInt("capitulos"));
    // With no install source set, `loja` is false and the link is the asset's own page.
    assertEquals(false, aviso.getBoolean("loja"));
    String link = aviso.getString("link");
    assertEquals(local.getString("pagina"), link);

    // Returning true means the WebView does not navigate; instead an ACTION_VIEW intent carries
    // the link to another app.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, pedido(link, null)));
    Intent aberto = shadowOf(tela).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, aberto.getAction());
    assertEquals(link, aberto.getDataString());
  }

  @Test
  public void semAvisoQuandoARemotaNaoEMaior() throws Exception {
    assertNull(aviso(1));
  }

  @Test
  public void respostaQueNaoE200FechaAConexaoSemAviso() throws Exception {
    // The HttpServer is stopped to free the port, so a raw socket can send a hand-written 500
    // reply.
    servidor.stop(0);
    try (ServerSocket porta = new ServerSocket(new URL(local.getString("url")).getPort())) {
      tela = Robolectric.buildActivity(Principal.class).setup().get();
      // accept blocks until the app's background request connects, which happens after setup.
      try (Socket conexao = porta.accept()) {
        // The 5 s timeout bounds the read below if the app never closes its side.
        conexao.setSoTimeout(5000);
        conexao.getOutputStream().write(
            "HTTP/1.1 500 Erro\r\nContent-Length: 4\r\n\r\nerro".getBytes(StandardCharsets.UTF_8));
        // O app le o status, nao o corpo, e fecha a conexao.
        conexao.getInputStream().readAllBytes();
      }
      web = webDe(tela);
      web.getWebViewClient().onPageFinished(web, Iniciar.BASE + "/");
      // A non-200 status must yield no notice even after the page has finished.
      assertNull(Iniciar.avisoEntregue(web));
    }
  }

  @Test
  public void instaladoPelaLojaLevaALoja() throws Exception {
    // An install source of com.android.vending makes the app link to the Play Store listing for
    // its own package instead of the asset page.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setInstallSourceInfo("obvenex.app", "com.android.vending", "com.android.vending");
    JSONObject aviso = aviso(2);
    assertTrue(aviso.getBoolean("loja"));
    assertEquals("https://play.google.com/store/apps/details?id=obvenex.app",
        aviso.getString("link"));
  }
}
