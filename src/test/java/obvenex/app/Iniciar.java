package obvenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Inicia o app de verdade sob o Robolectric e faz a parte do motor da WebView que a WebView do
// Robolectric nao faz: avisa o fim do carregamento e pede cada caminho ao WebViewClient do app.
// Uso: mvn -q test -Dtest=Iniciar -Dcaminhos=/,/api/biblioteca [-Dfaixa=bytes=0-99]
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

  static final String BASE = "https://appassets.androidplatform.net";

  @Test
  public void iniciar() throws Exception {
    Principal tela = Robolectric.buildActivity(Principal.class).setup().get();
    WebView web = webDe(tela);
    web.getWebViewClient().onPageFinished(web, BASE + "/");
    String faixa = System.getProperty("faixa", "");
    for (String caminho : System.getProperty("caminhos", "/").split(",")) {
      WebResourceResponse r = pedir(web, caminho, faixa.isEmpty() ? null : faixa);
      byte[] corpo = r.getData().readAllBytes();
      System.out.println(caminho + " -> " + r.getStatusCode() + " " + r.getMimeType()
          + (r.getResponseHeaders() == null ? "" : " " + r.getResponseHeaders()));
      boolean texto = r.getEncoding() != null;
      System.out.println(texto ? new String(corpo, "UTF-8") : corpo.length + " bytes");
    }
    String js = avisoEntregue(web);
    System.out.println(js == null ? "Sem aviso de atualizacao." : "Entregue a pagina: " + js);
  }

  // O aviso de atualizacao chega da thread de segundo plano pelo looper principal (ate 3 s).
  static String avisoEntregue(WebView web) throws InterruptedException {
    String js = null;
    for (int i = 0; i < 30 && js == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      js = shadowOf(web).getLastEvaluatedJavascript();
    }
    return js;
  }

  static WebResourceResponse pedir(WebView web, String caminho, String faixa) {
    return web.getWebViewClient().shouldInterceptRequest(web,
        pedido(BASE + caminho, faixa == null ? null : Map.of("Range", faixa)));
  }

  static WebView webDe(Principal tela) {
    ViewGroup conteudo = tela.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
  }

  // Um pedido GET como o motor da WebView faria.
  static WebResourceRequest pedido(String url, Map<String, String> cabecalhos) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() {
        return cabecalhos == null ? Collections.emptyMap() : cabecalhos;
      }
    };
  }
}
