/*
 * Checks `Principal` as a full-window WebView app under Robolectric, using a freshly set-up
 * activity per test, since JUnit builds a new instance for each method. Requests are fed straight
 * to the app's WebViewClient through the shared helpers in `Iniciar`. The tests cover inset
 * padding, asset serving, HTTP range replies, host filtering, fullscreen video, the back key and
 * lifecycle state. `raiz` is the WebView's parent: it gets the inset padding and is where a
 * fullscreen view is added next to the WebView.
 */
package obvenex.app;

import static obvenex.app.Iniciar.BASE;
import static obvenex.app.Iniciar.pedido;
import static obvenex.app.Iniciar.pedir;
import static obvenex.app.Iniciar.webDe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

  private final ActivityController<Principal> controle =
      Robolectric.buildActivity(Principal.class).setup();
  private final Principal tela = controle.get();
  private final WebView web = webDe(tela);
  private final ViewGroup raiz = (ViewGroup) web.getParent();

  @Test
  public void iniciaComAWebViewNaJanelaInteira() {
    // At launch the root holds only the WebView; the fullscreen test relies on index 1 being free.
    assertEquals(1, raiz.getChildCount());
    // The initial load is the virtual host's root, which the client then serves from assets.
    assertEquals(BASE + "/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    // Barras do sistema e teclado somam-se no espacamento da raiz.
    raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 0))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 4)).build());
    // System bars give left 1, top 2 and right 3 with bottom 0, and the keyboard adds bottom 4,
    // giving padding 1, 2, 3, 4.
    assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(raiz.getPaddingLeft(),
        raiz.getPaddingTop(), raiz.getPaddingRight(), raiz.getPaddingBottom()));
  }

  @Test
  public void serveAPaginaEOsDadosDosAssets() throws Exception {
    WebResourceResponse pagina = pedir(web, "/", null);
    assertEquals("text/html", pagina.getMimeType());
    String html = new String(pagina.getData().readAllBytes(), "UTF-8");
    assertTrue(html.contains("/api/biblioteca") && html.contains("window.obvenexAtualizacao"));

    WebResourceResponse biblioteca = pedir(web, "/api/biblioteca", null);
    assertEquals("application/json", biblioteca.getMimeType());
    String dados = new String(biblioteca.getData().readAllBytes(), "UTF-8");
    assertTrue(new JSONArray(dados).length() > 0);

    WebResourceResponse imagem = pedir(web, "/img/pagina1.png", null);
    assertEquals("image/png", imagem.getMimeType());
    // A null encoding marks binary content; `Iniciar` relies on this to print byte counts instead
    // of text.
    assertNull(imagem.getEncoding());

    // Both a missing asset and any other host get a 404 response rather than null, so the WebView
    // never goes to the network.
    assertEquals(404, pedir(web, "/nao-existe.html", null).getStatusCode());
    assertEquals(404, web.getWebViewClient().shouldInterceptRequest(web,
        pedido("https://outro.example/", null)).getStatusCode());
  }

  @Test
  public void transmiteOVideoEmIntervalos() throws Exception {
    byte[] todo = tela.getAssets().open("img/video.mp4").readAllBytes();
    // Range ends are inclusive: bytes 10-19 is 10 bytes, answered with 206 and a Content-Range
    // holding the total size N.
    WebResourceResponse parte = pedir(web, "/img/video.mp4", "bytes=10-19");
    assertEquals(206, parte.getStatusCode());
    assertEquals("bytes 10-19/" + todo.length, parte.getResponseHeaders().get("Content-Range"));
    assertEquals("10", parte.getResponseHeaders().get("Content-Length"));
    assertArrayEquals(Arrays.copyOfRange(todo, 10, 20), parte.getData().readAllBytes());

    // An open end runs to the last byte; with N bytes, "100-" gives "bytes 100-(N-1)/N".
    WebResourceResponse aberta = pedir(web, "/img/video.mp4", "bytes=100-");
    assertEquals("bytes 100-" + (todo.length - 1) + "/" + todo.length,
        aberta.getResponseHeaders().get("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(todo, 100, todo.length), aberta.getData().readAllBytes());

    // A suffix range takes the last 100 bytes: start N-100, end N-1.
    WebResourceResponse fim = pedir(web, "/img/video.mp4", "bytes=-100");
    assertEquals("bytes " + (todo.length - 100) + "-" + (todo.length - 1) + "/" + todo.length,
        fim.getResponseHeaders().get("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(todo, todo.length - 100, todo.length),
        fim.getData().readAllBytes());

    // Without a Range header the whole file comes back with status 200.
    WebResourceResponse inteiro = pedir(web, "/img/video.mp4", null);
    assertEquals(200, inteiro.getStatusCode());
    assertArrayEquals(todo, inteiro.getData().readAllBytes());

    // A start that is not a number yields 404 instead of a partial reply.
    assertEquals(404, pedir(web, "/img/video.mp4", "bytes=x-1").getStatusCode());
  }

  @Test
  public void recusaOutrosHostsEMantemOsLinksInternos() {
    // Another host's URL is overridden (true) so the WebView never loads it, while a fragment on
    // the base host stays inside (false).
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web,
        pedido("https://outro.example/", null)));
    assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, pedido(BASE + "/#1", null)));
  }

  @Test
  public void telaCheiaTomaOLugarDaWebView() {
    WebChromeClient chrome = web.getWebChromeClient();
    View video = new View(tela);
    int[] fechados = new int[2];
    // Each callback bumps its own counter, so the test can tell which video's exit callback ran.
    chrome.onShowCustomView(video, () -> fechados[0]++);
    // The video is added as the second child of the root, the WebView is hidden and the screen is
    // held in landscape.
    assertSame(video, raiz.getChildAt(1));
    assertEquals(View.GONE, web.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tela.getRequestedOrientation());

    // Um segundo pedido e recusado na hora.
    chrome.onShowCustomView(new View(tela), () -> fechados[1]++);
    // While one video is showing, the second is rejected: its callback runs at once and no child
    // is added.
    assertEquals(2, raiz.getChildCount());
    assertEquals(1, fechados[1]);

    // Hiding removes the video, shows the WebView, clears the orientation lock and runs the first
    // callback once.
    chrome.onHideCustomView();
    assertEquals(1, raiz.getChildCount());
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tela.getRequestedOrientation());
    assertEquals(1, fechados[0]);
  }

  @Test
  public void voltarSaiDaTelaCheiaDepoisDoHistoricoEEntaoDoApp() {
    // Two history entries make back navigation possible, so the second press is expected to go
    // back in the WebView.
    shadowOf(web).pushEntryToHistory(BASE + "/");
    shadowOf(web).pushEntryToHistory(BASE + "/#1");
    web.getWebChromeClient().onShowCustomView(new View(tela), () -> {});
    // With fullscreen open, the first back press only leaves fullscreen and does not touch
    // history.
    tela.onBackPressed();
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    tela.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(tela.isFinishing());
    // The third press finishes the activity.
    tela.onBackPressed();
    assertTrue(tela.isFinishing());
  }

  @Test
  public void guardaOHistoricoEAcompanhaOCicloDeVida() {
    shadowOf(web).pushEntryToHistory(BASE + "/#2");
    // Pause and resume must reach the WebView so its media and timers follow the activity.
    controle.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controle.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());

    // Recreating destroys the old WebView, and the new one restores the saved history with /#2 as
    // the current item.
    WebView nova = webDe(controle.recreate().get());
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertEquals(BASE + "/#2", nova.copyBackForwardList().getCurrentItem().getUrl());
    // A pagina restaurada nao volta a carregar o indice.
    assertNotEquals(BASE + "/", shadowOf(nova).getLastLoadedUrl());
  }
}
