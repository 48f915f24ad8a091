/*
 * Shows a full-window WebView whose pages are all answered from the app's bundled assets under a
 * fixed internal host, with MP4 files streamed in byte ranges so the player can seek. A
 * WebViewClient routes each request to either the asset lookup or the range-aware video reader,
 * and a WebChromeClient swaps in the page's fullscreen video view. At startup a background thread
 * compares a remote version file with the installed version code and, when newer, hands a notice
 * to the page through JavaScript. The fields shared by that thread and the UI thread decide
 * whether the notice runs as soon as it is found or when the page finishes loading.
 */
package obvenex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Tela principal: uma WebView cobrindo a janela inteira. O leitor (web/index.html)
// e servido a partir dos assets em https://appassets.androidplatform.net.
public class Principal extends Activity {

  /**
   * Requests to any other host get a 404 from abrir, and in-page navigation to them is refused.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private WebView web;
  private FrameLayout raiz;
  /**
   * Non-null exactly while the page's fullscreen view is shown; both fullscreen callbacks and the
   * back button check it.
   */
  private View telaCheia;
  private WebChromeClient.CustomViewCallback fecharTelaCheia;
  /**
   * Volatile because the update thread writes these and the UI thread reads them.
   */
  private volatile String linkAtualizar;
  private volatile String avisoJs;
  /**
   * Touched only on the UI thread; tells the update thread's posted task whether the page can
   * already take the notice.
   */
  private boolean paginaPronta;

  @Override
  protected void onCreate(Bundle salvo) {
    super.onCreate(salvo);
    web = new WebView(this);
    web.setBackgroundColor(0xFF0F0F0F);
    web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false);

    // Tela cheia para que o botao de fullscreen do <video> do navegador funcione.
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one view is already up is declined at once, so only one view is
        // ever added to raiz.
        if (telaCheia != null) { callback.onCustomViewHidden(); return; }
        telaCheia = view;
        fecharTelaCheia = callback;
        raiz.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        }
      }

      @Override
      public void onHideCustomView() {
        // telaCheia is cleared before the callback runs, so a repeated hide call returns here
        // instead of removing the view twice.
        if (telaCheia == null) return;
        raiz.removeView(telaCheia);
        telaCheia = null;
        web.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        }
        if (fecharTelaCheia != null) fecharTelaCheia.onCustomViewHidden();
        fecharTelaCheia = null;
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // The Range header is passed on to video as-is, or as null when the request has no
        // headers.
        String faixa = r.getRequestHeaders() == null
            ? null : r.getRequestHeaders().get("Range");
        String caminho = r.getUrl().getPath();
        // Videos sao servidos com suporte a intervalos HTTP (Range).
        if (HOST.equals(r.getUrl().getHost()) && caminho != null
            && caminho.startsWith("/img/") && caminho.endsWith(".mp4")) {
          return video(caminho.substring(1), faixa);
        }
        return abrir(r.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Only the exact update link read from the shared field opens outside the app; any other
        // internal-host link stays in the WebView.
        String link = linkAtualizar;
        if (link != null && link.equals(r.getUrl().toString())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl()));
          } catch (Exception ignorado) {}
          return true;
        }
        // Fora do host interno, a navegacao e bloqueada.
        return !HOST.equals(r.getUrl().getHost());
      }

      @Override
      public void onPageFinished(WebView v, String url) {
        paginaPronta = true;
        // Covers a notice found before the page loaded; the update thread's own post covers one
        // found afterwards.
        if (avisoJs != null) v.evaluateJavascript(avisoJs, null);
      }
    });

    raiz = new FrameLayout(this);
    raiz.setBackgroundColor(0xFF0F0F0F);
    raiz.addView(web);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Mantem o conteudo dentro das areas seguras (barras, recorte e teclado).
      raiz.setOnApplyWindowInsetsListener((view, inset) -> {
        int tipos = WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime();
        Insets area = inset.getInsets(tipos);
        view.setPadding(area.left, area.top, area.right, area.bottom);
        // Consuming the insets here stops the WebView from applying the same insets a second time.
        return WindowInsets.CONSUMED;
      });
    }
    setContentView(raiz);

    // restoreState returns null when the bundle holds no usable history, which falls back to a
    // fresh load of the index page.
    if (salvo == null || web.restoreState(salvo) == null) {
      web.loadUrl("https://" + HOST + "/");
    } else {
      // A restored page may not fire onPageFinished again, so it counts as ready and a later
      // notice can run at once.
      paginaPronta = true;
    }
    // A busca de atualizacao roda em segundo plano; falhas sao ignoradas.
    new Thread(this::procurarAtualizacao).start();
  }

  /**
   * Every failure, from a missing asset to a bad reply or parse error, lands in the catch and ends
   * the check without a notice.
   */
  private void procurarAtualizacao() {
    try {
      JSONObject local = new JSONObject(
          ler(getAssets().open("atualizar.json")));
      String base = local.optString("url");
      if (base.isEmpty()) return;

      // O parametro muda a cada 10 minutos, contornando caches intermediarios.
      long lote = System.currentTimeMillis() / 600_000L;
      HttpURLConnection c = (HttpURLConnection) new URL(
          base + "?t=" + lote).openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setUseCaches(false);
      JSONObject remoto;
      try {
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        remoto = new JSONObject(ler(c.getInputStream()));
      } finally {
        c.disconnect();
      }

      PackageInfo pacote = getPackageManager().getPackageInfo(getPackageName(), 0);
      long atual = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? pacote.getLongVersionCode() : pacote.versionCode;
      // optLong gives 0 for a missing codigo, so the notice appears only when the remote code is
      // strictly greater than the installed one.
      if (remoto.optLong("codigo") <= atual) return;

      // Instalado pela Play Store: o link aponta para a loja.
      boolean naLoja = "com.android.vending".equals(instalador());
      // Other installs take the link from the pagina field of the bundled file; an empty link ends
      // the check.
      String link = naLoja
          ? "https://play.google.com/store/apps/details?id=" + getPackageName()
          : local.optString("pagina");
      if (link.isEmpty()) return;
      JSONObject aviso = new JSONObject();
      aviso.put("versao", remoto.optString("versao"));
      aviso.put("capitulos", remoto.optInt("capitulos"));
      aviso.put("link", link);
      aviso.put("loja", naLoja);
      linkAtualizar = link;
      // The page is called only if it has defined window.obvenexAtualizacao; the notice object is
      // embedded as a JSON literal.
      avisoJs = "window.obvenexAtualizacao && window.obvenexAtualizacao(" + aviso + ")";
      runOnUiThread(() -> {
        // isDestroyed keeps the posted task from touching a WebView that onDestroy has already
        // destroyed.
        if (paginaPronta && !isDestroyed()) web.evaluateJavascript(avisoJs, null);
      });
    } catch (Exception ignorado) {}
  }

  private String instalador() {
    try {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
          : getPackageManager().getInstallerPackageName(getPackageName());
    } catch (Exception e) { return null; }
  }

  private static String ler(InputStream entrada) throws IOException {
    ByteArrayOutputStream saida = new ByteArrayOutputStream();
    byte[] bloco = new byte[8192];
    int n;
    // O limite evita ler respostas enormes.
    while ((n = entrada.read(bloco)) > 0 && saida.size() < 65536) {
      saida.write(bloco, 0, n);
    }
    entrada.close();
    return saida.toString("UTF-8");
  }

  private WebResourceResponse abrir(Uri u) {
    String caminho = u.getPath();
    if (!HOST.equals(u.getHost()) || caminho == null) return nada();
    String recurso;
    // Mapping examples: /api/biblioteca to biblioteca.json, /img/a.png to img/a.png, / to
    // web/index.html, /app.css to web/app.css.
    if (caminho.equals("/api/biblioteca")) recurso = "biblioteca.json";
    else if (caminho.startsWith("/img/")) recurso = caminho.substring(1);
    else if (caminho.equals("/")) recurso = "web/index.html";
    else recurso = "web" + caminho;
    try {
      InputStream in = getAssets().open(recurso);
      // Textos sao servidos em UTF-8; imagens vao sem charset.
      String codificacao = recurso.startsWith("img/") ? null : "utf-8";
      return new WebResourceResponse(tipo(recurso), codificacao, in);
    } catch (IOException e) {
      return nada();
    }
  }

  /**
   * For a 1,000-byte file and bytes=100-, inicio is 100, fim stays 999, 900 bytes are sent as 206
   * with Content-Range bytes 100-999/1000; without a Range header the whole file goes as 200.
   */
  private WebResourceResponse video(String recurso, String faixa) {
    try {
      // The length is taken from the file descriptor and used for fim, Content-Length and
      // Content-Range.
      AssetFileDescriptor medida = getAssets().openFd(recurso);
      long total = medida.getLength();
      medida.close();
      long inicio = 0;
      long fim = total - 1;
      boolean parcial = faixa != null && faixa.startsWith("bytes=");
      if (parcial) {
        // The -1 limit keeps the trailing empty piece, so bytes=100- splits into 100 and an empty
        // end.
        String[] pedaco = faixa.substring(6).split("-", -1);
        if (!pedaco[0].isEmpty()) inicio = Long.parseLong(pedaco[0].trim());
        if (pedaco.length > 1 && !pedaco[1].isEmpty()) {
          long n = Long.parseLong(pedaco[1].trim());
          // bytes=-N pede os ultimos N bytes.
          if (pedaco[0].isEmpty()) inicio = Math.max(0, total - n);
          else fim = Math.min(n, fim);
        }
        // Clamping inicio keeps restante at least 1.
        if (inicio > fim) inicio = fim;
      }

      InputStream base = getAssets().open(recurso, AssetManager.ACCESS_RANDOM);
      long pular = inicio;
      // skip may move fewer bytes than asked, so it is repeated until the start is reached or it
      // makes no progress.
      while (pular > 0) {
        long feito = base.skip(pular);
        if (feito <= 0) break;
        pular -= feito;
      }
      long restante = fim - inicio + 1;
      // The wrapper returns end of stream after restante bytes, so the body matches the declared
      // Content-Length.
      InputStream fatia = new FilterInputStream(base) {
        long falta = restante;
        @Override public int read() throws IOException {
          if (falta <= 0) return -1;
          int b = super.read();
          if (b >= 0) falta--;
          return b;
        }
        @Override
        public int read(byte[] b, int de, int quantidade) throws IOException {
          if (falta <= 0) return -1;
          int lido = super.read(b, de, (int) Math.min(quantidade, falta));
          if (lido > 0) falta -= lido;
          return lido;
        }
      };
      Map<String, String> cabecalhos = new HashMap<>();
      cabecalhos.put("Accept-Ranges", "bytes");
      cabecalhos.put("Content-Length", String.valueOf(restante));
      if (parcial) cabecalhos.put("Content-Range", "bytes " + inicio + "-" + fim + "/" + total);
      return new WebResourceResponse("video/mp4", null,
          parcial ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK,
          parcial ? "Partial Content" : "OK", cabecalhos, fatia);
    } catch (IOException | NumberFormatException e) {
      // On a bad file or unparsable range, the request goes through abrir as path /nada, which
      // looks up web/nada and gives a 404 when it is not there.
      return abrir(Uri.parse("https://" + HOST + "/nada"));
    }
  }

  private static String tipo(String r) {
    if (r.endsWith(".jpg") || r.endsWith(".jpeg")) return "image/jpeg";
    if (r.endsWith(".png")) return "image/png";
    if (r.endsWith(".html")) return "text/html";
    if (r.endsWith(".css")) return "text/css";
    if (r.endsWith(".js")) return "text/javascript";
    if (r.endsWith(".svg")) return "image/svg+xml";
    // Any other extension, including biblioteca.json, is served as JSON.
    return "application/json";
  }

  private static WebResourceResponse nada() {
    return new WebResourceResponse("text/plain", "utf-8", HttpURLConnection.HTTP_NOT_FOUND,
        "Nao encontrado", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  @Override
  protected void onSaveInstanceState(Bundle estado) {
    super.onSaveInstanceState(estado);
    // Saves the WebView history into the bundle that onCreate later hands to restoreState.
    web.saveState(estado);
  }

  /**
   * Forward the activity's pause and resume to the WebView.
   */
  @Override protected void onPause() { super.onPause(); web.onPause(); }
  @Override protected void onResume() { super.onResume(); web.onResume(); }

  @Override
  public void onBackPressed() {
    // Back first leaves fullscreen, then steps back in WebView history, and only then leaves the
    // activity.
    if (telaCheia != null) {
      web.getWebChromeClient().onHideCustomView();
    } else if (web.canGoBack()) {
      web.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before the activity finishes its own teardown.
    web.destroy();
    super.onDestroy();
  }
}
