/*
 * Checks that ColumnNames.forAppend strips a BOM, quotes and soft hyphens from existing column
 * names to match each label, and returns null unless every label matches exactly one column.
 */
package org.brabedor.rowstore.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ColumnNamesTest {

	@Test
	void forAppendMatchesEachLabelExactlyOnce() {
		// The lone BOM column matches no label and is ignored; Id needs no change, so it is left
		// out of renames.
		var names = ColumnNames.forAppend(List.of("\uFEFF\"Name\"", "Sof\u00ADt", "Id", "\uFEFF"), List.of("name", "soft", "id"));
		assertThat(names.renames()).isEqualTo(Map.of("\uFEFF\"Name\"", "Name", "Sof\u00ADt", "Soft"));
		// namesByLabel keeps the order of the labels, not of the columns.
		assertThat(names.namesByLabel()).containsExactly(Map.entry("name", "Name"), Map.entry("soft", "Soft"), Map.entry("id", "Id"));

		// The label soft has no column, so null.
		assertThat(ColumnNames.forAppend(List.of("Name"), List.of("name", "soft"))).isNull();
		// The column other matches no label, so null.
		assertThat(ColumnNames.forAppend(List.of("Name", "other"), List.of("name"))).isNull();
		// Two columns both match the label name, so null.
		assertThat(ColumnNames.forAppend(List.of("Name", " name"), List.of("name"))).isNull();
	}
}
