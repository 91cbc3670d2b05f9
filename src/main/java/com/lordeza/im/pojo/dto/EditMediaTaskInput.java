/*
 * Empty class with no fields, serving as the Input field type in EditMediaCompleteDto.
 */
package com.lordeza.im.pojo.dto;

public class EditMediaTaskInput {
}
