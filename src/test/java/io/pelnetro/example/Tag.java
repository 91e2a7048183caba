package io.pelnetro.example;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * An entity keyed by a UUID made per row when the key is null.
 */
@Getter
@Setter
public class Tag {
    @Id
    @GeneratedValue(generator = "UUID")
    private String id;
    private String name;
}
