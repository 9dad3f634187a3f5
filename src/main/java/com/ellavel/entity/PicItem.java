package com.ellavel.entity;

/**
 * A picture group row; it has the columns of Listitem.
 */
public class PicItem extends Listitem {
}
