/*
 * Downloads an XML document over HTTP, runs it through a SAX reader that calls back into this same
 * object, and returns the list a subclass builds from those callbacks. getData is the entry point.
 * It first tries the cache when caching is on. Otherwise it connects, unwraps gzip, parses, and
 * then asks getReadyData for the result, saving a non-null result to the cache on a background
 * thread. Subclasses supply the URL, the result class and the empty fallback list, and override
 * only the SAX callbacks they need; the others do nothing here.
 */
package ru.yandex.afisha.xml;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.yandex.afisha.Constants;
import ru.yandex.afisha.cache.CacheManager;
import ru.yandex.afisha.exception.NotModifiedException;
import ru.yandex.afisha.model.cache.CacheId;
import ru.yandex.afisha.model.cache.RequestURL;
import ru.yandex.afisha.util.StreamUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.common.util.Log;

/*
 * Base class for parsing xml from server.
 * Process unzipping and caching if needed.
 */
public abstract class AbstractXmlParser<T extends ArrayList> implements ContentHandler {
  
  private static final String  TAG = AbstractXmlParser.class.getName();
  
  /**
   * Read once at the start of loadXMLFromWeb, so it must be set through setUseCache before getData
   * to take effect.
   */
  private boolean useCache = true;
  
  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  protected void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  // Keeps the parser from resolving external entities of the downloaded document.
  private static void disableExternalEntities(XMLReader xmlReader) {
    // Each feature is set in its own try, so a parser that rejects the first one still gets the
    // second.
    try {
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser
    }
    try {
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser
    }
  }
  
  /**
   * The cache key is built from the request URL and the common lifetime, so the same URL reads and
   * writes the same entry; a cache hit returns the stored object and skips the network entirely.
   */
  private T loadXMLFromWeb(final Context context) throws Exception {
    T t = null;
    String url = getRequestURL();
    
    final CacheId cacheId;
    
    if (useCache) {
      cacheId = new RequestURL("", url, Constants.CACHE_TIME_LIFE_COMMON);
      t = (T) CacheManager.getObjectData(context, getResponseClass(), cacheId);
    } else {
      cacheId = null;
    }
    
    if (t != null) {
      Log.d(TAG, "The object has been loaded from cache: " + url);
    } else {
      // This hook runs only when the network is about to be used, never on a cache hit.
      onBeforeStartLoadingFromWeb();
      
      final SAXParserFactory spf = SAXParserFactory.newInstance();
      final SAXParser sp = spf.newSAXParser();
      XMLReader xmlReader = sp.getXMLReader();
      disableExternalEntities(xmlReader);
      // This object receives the SAX callbacks, so any parse state kept in subclass fields is
      // shared by every load made through this instance.
      xmlReader.setContentHandler(this);
      
      URL u = new URL(url);
      
      HttpURLConnection connection = (HttpURLConnection) u.openConnection();

      Utils.setupParameters(connection);
      
      InputStream in = null;
      try {
        connection.connect();
        Log.i(TAG, "request OK: " + url);

        in = connection.getInputStream();

        String contentEncoding = connection.getHeaderField("Content-Encoding");
        // Only a header value of gzip, in any case, triggers decompression; a missing or other
        // encoding is read as it is.
        if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding)) {
          in = new GZIPInputStream(in);
        }

        xmlReader.parse(new InputSource(in));
        
        // Called after parse returns, so it sees the fields the callbacks filled.
        t = getReadyData();

        // A null result is replaced by an empty list from createNewElement and is not cached; only
        // a non-null result is saved.
        if (t == null) {
          t = createNewElement();
        } else if (useCache) {
          // The caller gets t at once while the save runs on its own thread; cacheId is non-null
          // here because useCache is true.
          final T finalT = t;
          (new Thread(new Runnable() {
            public void run() {
              CacheManager.putDataToCache(context, cacheId, finalT);
              Log.d(TAG, "The object saved to cache");
            }
          })).start();
        }

      } catch (Exception e) {
        // NotModifiedException is rethrown without an error log; getData turns it into an empty
        // list.
        if (e instanceof NotModifiedException == false) {
          Log.e(TAG, "error during xml loading", e);
        }
        throw e;
      } finally {
        // Runs on both success and failure, so the stream is closed and the connection released
        // either way.
        StreamUtils.close(in);
        connection.disconnect();
      }
    }

    return t;
  }

  protected void onBeforeStartLoadingFromWeb() throws Exception {
    
  }
  
  /**
   * Any exception other than NotModifiedException reaches the caller unchanged.
   */
  public T getData(Context context) throws Exception {
    T t = null;
    try {
      t = loadXMLFromWeb(context);
    } catch (NotModifiedException e) {
      t = createNewElement();
    }
    return t;
  }

  protected abstract String getRequestURL();
  protected abstract T createNewElement();
  protected abstract String getLastModified();
  protected abstract String getETag();
  protected abstract void setLastModified(String date);
  protected abstract void setETag(String tag);
  protected abstract T getReadyData();
  protected abstract Class<T> getResponseClass();
}
