/*
 * A dependency-injection container that maps class keys to adapters, each of which holds one
 * instance or builds it lazily by reflection. The register overloads store adapters under an exact
 * key. Lookups through get and getOpt try the exact key first, then any adapter whose
 * implementation class is assignable to the key, then the parent container. Building an instance
 * calls the class's constructor and resolves each parameter through the same container, so
 * construction recurses through get. getAll and getAllBuilt list the parent chain's matches first,
 * then this container's.
 */
package com.alvator.arch.ioc

import scala.collection.mutable.LinkedHashMap
import scala.reflect.ClassTag

import com.alvator.arch.ioc.Container.{ComponentAdapter,ConstrainedMap}

class Container(parent : Option[Container] = None) {
  private val adapterMap = new ConstrainedMap

  /**
   * Registering the same key again with the same class is a no-op. Registering it with a different
   * class throws.
   */
  def register[K](key : Class[K], cls : Class[_ <: K]) : Unit = {
    adapterMap.get(key) match {
      case Some(adapter) =>
        if (adapter.cls != cls) {
          throw new RuntimeException(s"Key already registered as ${adapter.cls.toString}")
        }

      case None =>
        adapterMap.put(key, new ComponentAdapter(key, cls, None))
    }
  }

  /**
   * The key class is also its own implementation, so register[Foo] later constructs Foo itself.
   */
  def register[K](implicit ct : ClassTag[K]) : Unit = {
    val key = ct.runtimeClass.asInstanceOf[Class[K]]

    adapterMap.get(key) match {
      case Some(adapter) =>
        if (adapter.cls != key) {
          throw new RuntimeException(s"Key already registered as ${adapter.cls.toString}")
        }

      case None =>
        adapterMap.put(key, new ComponentAdapter(key, key, None))
    }
  }

  def register[K](cls : Class[_ <: K])(implicit ct : ClassTag[K]) : Unit = {
    val key = ct.runtimeClass.asInstanceOf[Class[K]]

    adapterMap.get(key) match {
      case Some(adapter) =>
        if (adapter.cls != cls) {
          throw new RuntimeException(s"Key already registered as ${adapter.cls.toString}")
        }

      case None =>
        adapterMap.put(key, new ComponentAdapter(key, cls, None))
    }
  }

  def register[K, V <: K](implicit kct : ClassTag[K], vct : ClassTag[V]) : Unit = {
    val key = kct.runtimeClass.asInstanceOf[Class[K]]
  
    val value = vct.runtimeClass.asInstanceOf[Class[V]]

    adapterMap.get(key) match {
      case Some(adapter) =>
        if (adapter.cls != value) {
          throw new RuntimeException(s"Key already registered as ${adapter.cls.toString}")
        }

      case None =>
        adapterMap.put(key, new ComponentAdapter(key, value, None))
    }
  }

  /**
   * A duplicate registration is accepted only if the existing adapter is already built and holds
   * an equal instance. Because && short-circuits, getInstance here never triggers a build.
   */
  def register[K](key : Class[K], inst : K) : Unit = {
    adapterMap.get(key) match {
      case Some(v) =>
        if (!(v.isBuilt && v.getInstance(this) == inst)) {
          throw new RuntimeException("Key already registered")
        }

      case None =>
        // The adapter's cls is the instance's runtime class, so supertype lookups match against
        // that class rather than just K.
        adapterMap.put(key, new ComponentAdapter(key, inst.getClass.asInstanceOf[Class[_ <: K]], Some(inst)))
    }
  }

  def register[K](inst : K)(implicit ct : ClassTag[K]) : Unit = {
    val key = ct.runtimeClass.asInstanceOf[Class[K]]

    adapterMap.get(key) match {
      case Some(v) =>
        if (!(v.isBuilt && v.getInstance(this) == inst)) {
          throw new RuntimeException("Key already registered")
        }

      case None =>
        adapterMap.put(key, new ComponentAdapter(key, inst.getClass.asInstanceOf[Class[_ <: K]], Some(inst)))
    }
  }

  /**
   * The adapter may belong to an ancestor, but it is given this container, so its constructor
   * dependencies are resolved from the requesting container.
   */
  def get[K](key : Class[K]) : K = {
    getComponentAdapter(key).
      map(_.getInstance(this)).
      getOrElse {
        throw new RuntimeException(s"Can't locate ${key.toString}")
      }
  }

  def get[K](implicit ct : ClassTag[K]) : K = {
    val key = ct.runtimeClass.asInstanceOf[Class[K]]

    getComponentAdapter(key).
      map(_.getInstance(this)).
      getOrElse {
        throw new RuntimeException(s"Can't locate ${key.toString}")
      }
  }

  def getOpt[K](implicit ct : ClassTag[K]) : Option[K] = {
    val key = ct.runtimeClass.asInstanceOf[Class[K]]

    getComponentAdapter(key).map(_.getInstance(this))
  }

  /**
   * Building every matching adapter can construct instances as a side effect.
   */
  def getAll[K](cls : Class[K]) : List[K] = {
    val base = parent.map(_.getAll(cls)).getOrElse(Nil)
    val mine = adapterMap withKey cls map(_.getInstance(this))
    base ++ mine
  }

  /**
   * Only adapters already holding an instance are included, so this never constructs anything.
   */
  def getAllBuilt[K](cls : Class[K]) : List[K] = {
    val base = parent.map(_.getAllBuilt(cls)).getOrElse(Nil)
    val mine = adapterMap withKey cls filter(_.isBuilt) map(_.getInstance(this))
    base ++ mine
  }

  /**
   * For example, if Impl is registered under key Impl and get is called for trait Base, the exact
   * lookup misses. atKey then finds the earliest adapter whose class is assignable to Base, and
   * that adapter is stored under Base so the next lookup hits directly.
   */
  private def getComponentAdapter[K](key : Class[K]) : Option[ComponentAdapter[K]] = {
    adapterMap.get(key) match {
      case Some(ca) =>
        Some(ca)

      case None =>
        adapterMap atKey(key) match {
          case Some(ca) =>
            adapterMap.put(key, ca)
            Some(ca)

          case None =>
            parent.flatMap(_.getComponentAdapter(key))
        }
    }
  }
}

object Container {
  class ConstrainedMap {
    /**
     * Insertion order makes atKey pick the earliest-registered match and withKey list adapters in
     * registration order.
     */
    private val map = new LinkedHashMap[Class[_], ComponentAdapter[_]]

    def get[T](cls : Class[T]) : Option[ComponentAdapter[T]] =
      map.get(cls) map(_.asInstanceOf[ComponentAdapter[T]])

    def put[T](cls : Class[T], ca : ComponentAdapter[T]) =
      map.put(cls, ca)

    def withKey[K](key : Class[K]) : List[ComponentAdapter[K]] =
      // distinct collapses an adapter that was cached under several keys into one entry.
      map.values.flatMap(_.withKey(key)).toList.distinct

    def atKey[K](key : Class[K]) : Option[ComponentAdapter[K]] = {
      // The first Some is kept, and later adapters are visited but ignored.
      map.values.foldLeft(None.asInstanceOf[Option[ComponentAdapter[K]]]) { (acc, ca) =>
        acc match {
          case None => ca.withKey(key)
          case other => other
        }
      }
    }
  }

  class ComponentAdapter[T](val key : Class[T], val cls : Class[_ <: T], init : Option[T]) {
    /**
     * A preset instance makes the adapter built from the start. The building flag detects re-entry
     * during construction.
     */
    private var instance = init
    private var building = false

    def withKey[K](k : Class[K]) : Option[ComponentAdapter[K]] =
      if (k.isAssignableFrom(cls)) {
        Some(this.asInstanceOf[ComponentAdapter[K]])
      } else {
        None
      }

    def isBuilt : Boolean = instance != None

    def getInstance(c : Container) : T = {
      // The monitor is reentrant, so a cyclic dependency on the same thread reaches build again
      // and hits the building check instead of deadlocking.
      synchronized {
        instance match {
          case Some(inst) => inst
          case _ => build(c)
        }
      }
    }

    private def build(c : Container) : T = {
      if (building) {
        throw new RuntimeException(s"Cyclic dependency: ${cls.getName}")
      }

      building = true

      try {
        val ctors = cls.getConstructors
        // Exactly one public constructor is required.
        if (ctors.size != 1) {
          throw new RuntimeException(s"Class ${cls.getName} has multiple constructors")
        }

        val paramTypes = ctors(0).getParameterTypes
        val ctor = cls.getConstructor(paramTypes: _*)
        // each constructor parameter is resolved from the container by its type
        val params = (paramTypes map(c.get(_).asInstanceOf[Object]))
        val ret = ctor.newInstance(params: _*).asInstanceOf[T]
        instance = Some(ret)
        ret
      } catch {
        // Nested failures, including cycle errors, are wrapped, so the root cause sits at the
        // bottom of the cause chain.
        case t : Throwable =>
          throw new RuntimeException(s"Unable to build ${cls.getName}", t)
      } finally {
        // Resetting the flag lets a failed build be attempted again later.
        building = false
      }
    }
  }
}
