package lab15.jsimon.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Cache {
	
		// variables
		int capacity = 5 ;
		public static Map<String,Value> cache = null;
		private String myWebDir = null;
		private boolean Fifo = true;
		private boolean Lru = false;
		private boolean Rnd = false;


	public class Value{

		private byte[] bytes = null;
		private Date lastModified = null;
		private Date inserted = null;

		public Value(byte[] resourceBytes){
			bytes = resourceBytes;
			lastModified = new Date();
			inserted = new Date();
		}

		private void updateModified(){
			lastModified = new Date();
		}

		public byte[] getBytes(){
			return bytes;
		}

		public Date getModified(){
			return lastModified;
		}

		public Date getInserted(){
			return inserted;
		}
	}

	public Cache(String myDir){
		cache = new HashMap<String,Value>(capacity);
		myWebDir=myDir;
	}

	////////////// METHODS FOR THE POLICY /////////////////
	////////////// (private METHODS) ///////////////

  //    Politica FIFO
  private void fifoDelete (){
    
    Set<String> keys = cache.keySet();
    Iterator<String> iter = keys.iterator();
    
    // almacenado en la cache
    String auxKey; 
    // fecha desde la que esta almacenado en la cache
    Date auxDate; 
    //clave a eliminar
    String keyDelete;

    auxKey = iter.next();
    auxDate = cache.get(auxKey).getInserted();
    keyDelete = auxKey; 

    while(iter.hasNext()){

      auxKey = iter.next(); // siguiente clave
      // almacenado en la cache , comparando su lugar en la cache.
      Date comparableDate = cache.get(auxKey).getInserted(); 
      // en caso de que sea menor (mas viejo), cambia su lugar 
      // para que se pueda eliminar
      if (auxDate.compareTo(comparableDate) >= 0){ 
        auxDate = cache.get(auxKey).getInserted();
        keyDelete = auxKey;
      }
    }
    //extrae el valor mas antiguo
    cache.remove(keyDelete); 
    System.out.println( keyDelete + " errase");
  }

  //    Politica LRU
  private void lruDelete (){
    
    Set<String> keys = cache.keySet();
    Iterator<String> iter = keys.iterator();
    
    // almacenado en la cache
    String auxKey; 
    // fecha desde la que esta almacenado en la cache
    Date auxDate; 
    //clave a eliminar
    String keyDelete;

    auxKey = iter.next();
    auxDate = cache.get(auxKey).getModified();
    keyDelete = auxKey; 

    while(iter.hasNext()){
      auxKey = iter.next(); // siguiente clave
      // almacenado en la cache , comparando su lugar en la cache.
      Date comparableDate = cache.get(auxKey).getModified(); 
      
      // en caso de que sea menor (mas viejo), cambia su lugar 
      // para que se pueda eliminar
      if (auxDate.compareTo(comparableDate) >= 0){ 
        auxDate = cache.get(auxKey).getModified();
        keyDelete = auxKey;
      }
    }

    //extrae el valor mas antiguo
    cache.remove(keyDelete); 
    System.out.println( keyDelete + " errase");
  }

  //    Politica Aleatoria
  private void rndDelete (){
    
    Set<String> keys = cache.keySet();
    Iterator<String> iter = keys.iterator();
    
    //clave a eliminar
    String keyDelete = null; 
    int num;

    // crea un numero random entre 0 (incluido) y capacity (excluido)
    Random rnd = new Random();
    num = rnd.nextInt(capacity); 

    // avanza el iterador n posiciones, siendo n el random
    for(int i=0;i<=num;i++){
      keyDelete = iter.next();
    }

    // elimina el bloque n.
    cache.remove(keyDelete); 
    System.out.println( keyDelete + " errase");
  }

  ////////////// (public METHODS) ///////////////


  
  //    Añade el recurso a la cache
  private void put ( String key, Value value){
    // Si hay espacio libre en la cache se añade el recurso
    if (cache.size() != capacity)
      cache.put(key, value);
    else {
      // si no hay espacio, se aplica alguna politica y se añade recurso
      if (Fifo) {
        fifoDelete ();
        cache.put(key, value);
      } else if (Lru) {
        lruDelete ();
        cache.put(key, value);
      } else if (Rnd){
        rndDelete ();
        cache.put(key, value);
      }
    }
  }

//  Añade a la cache el recurso encontrado en el directorio web en caso de existir
  private boolean getFile(String key) {
    String file = myWebDir+key;
    File resource = new File(file);
    if (!insideWebDir(resource))
      return false;
    byte[] resourceBytes = new byte[(int)resource.length()];
    try (FileInputStream res = new FileInputStream(file)) {
      res.read(resourceBytes);
      Value value = new Value(resourceBytes);
      put(key,value);
    } catch (FileNotFoundException e) {
      return false;
    } catch (IOException e) {
      e.printStackTrace();    
      return false;
    }
    return true;
  }

  //  Indica si el fichero se encuentra dentro del directorio web
  private boolean insideWebDir(File resource) {
    try {
      String base = new File(myWebDir + File.separator).getCanonicalPath();
      String path = resource.getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return path.equals(base) || path.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  //  Devuelve el recurso de la cache, en caso de no estar en memoria, lo buscara en el directorio web
  public synchronized byte[] getResource(String key){
  	
    if (cache.containsKey(key)){
      Value val = cache.get(key);
      val.updateModified();
      return val.getBytes();
    } else {
    	// Si el fichero existe, getFile agregara el recurso a la cache y volvera a llamarse para devolverlo
      if (getFile(key)){
      	// devuelve el recurso
        return getResource(key);
      }
      else
      // No se encontro el recurso
        return null;
    }
  }

  //	Devuelve los datos del recurso
  public synchronized Value getValue(String key) {
    return cache.get(key);
  }
  
  //	Devuelve un iterador sobre el hash
  public synchronized Iterator<String> getMapIterator() {
  	return cache.keySet().iterator();
  }
  
  //	Indica si el recurso se encuentra en memoria
  public synchronized boolean search(String key){
    return cache.containsKey(key);
  }

  //	Elimina el recurso de key de la cache
  public synchronized void delete (String key) {
    cache.remove(key);
  } 

  //	Cambia la politica de reemplazo de bloques
  public synchronized boolean policy (String pol) {
    if ( pol.compareTo("FIFO") == 0){
      Fifo = true;
      Lru = false;
      Rnd = false;
      return true;  
    }
    else if ( pol.compareTo("LRU") == 0) {
      Fifo = false;
      Lru = true;
      Rnd = false;
      return true;  
    }
    else if (pol.compareTo("RND") == 0) {
      Fifo = false;
      Lru = false;
      Rnd = true;
      return true;   
    }
    return false;
  }

  //	Limpia el contenido de la cache
  public synchronized boolean flush() {
    cache.clear();
    return true;
  }

  //	Nombre de la politica actual
  public String currentPol() {
    if (Fifo)
      return "FIFO";
    else if (Lru)
      return "LRU";
    else if (Rnd)
      return "RND";
    else
      return null;
  }
}
