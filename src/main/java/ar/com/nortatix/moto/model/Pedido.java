/*
 * Plain data holder exposing a single mutable public integer id field.
 */
package ar.com.nortatix.moto.model;

public class Pedido {
    public int id;
}
