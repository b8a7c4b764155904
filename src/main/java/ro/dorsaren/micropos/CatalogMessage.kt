/*
 * Converts catalog error and status messages, which the code builds in Romanian, into the app's
 * localized string resources. An exact-text table is checked first. It maps a full message to a
 * resource id, and 0 means there is no match. After that, a few known prefixes pass their variable
 * tail into a formatted resource. Messages that name a row call the function again, so the inner
 * message is translated too. Any text that matches nothing is returned unchanged.
 */
package ro.dorsaren.micropos

import android.content.Context

// Maps known Romanian catalog messages to localized strings; unknown messages are returned unchanged.
internal fun catalogMessage(context: Context, message: String): String {
    // removePrefix leaves the string unchanged when the prefix is absent, so each call comes after
    // a startsWith check on the same prefix and yields only the tail. For example, "Lipsește
    // coloana Preț" gives "Preț".
    fun after(prefix: String) = message.removePrefix(prefix)

    // A match needs the whole text to be identical, including diacritics and the final period, so
    // any small change sends a message to the prefix checks or back untranslated. Android never
    // assigns 0 as a resource id, so 0 safely marks "no exact match".
    val exactKey = when (message) {
        "Valoare Excel necunoscută." -> R.string.catalog_unknown_excel_value
        "Fișierul Excel depășește 32 MB decomprimat." -> R.string.catalog_the_uncompressed_excel_file_exceeds_32_mb
        "Prea multe rânduri." -> R.string.catalog_too_many_rows
        "Lipsește foaia Produse." -> R.string.catalog_the_produse_sheet_is_missing
        "Foaia Produse este incompletă." -> R.string.catalog_the_produse_sheet_is_incomplete
        "Coloane duplicate." -> R.string.catalog_duplicate_columns
        "Lipsește antetul." -> R.string.catalog_the_header_is_missing
        "Serverul nu a trimis imaginea." -> R.string.catalog_the_server_did_not_return_the_image
        "Fișierul nu este o imagine." -> R.string.catalog_the_file_is_not_an_image
        "Document XML neacceptat." -> R.string.catalog_unsupported_xml_document
        "Serviciul de imagini este temporar indisponibil." -> R.string.catalog_the_image_service_is_temporarily_unavailable
        "Imaginea depășește 12 MB." -> R.string.catalog_the_image_exceeds_12_mb
        "Imaginea nu poate fi deschisă." -> R.string.catalog_cannot_open_the_image
        "Imaginea trebuie să aibă o adresă HTTPS." -> R.string.catalog_the_image_needs_an_https_address
        "Date invalide." -> R.string.catalog_invalid_data
        "Articolul a fost modificat. Selectează-l din nou." -> R.string.catalog_the_product_has_changed_select_it_again
        "Articolul a fost șters." -> R.string.catalog_the_product_has_been_deleted
        "Articolul se vinde în unități întregi." -> R.string.catalog_this_item_is_sold_in_whole_units
        "Cantitatea maximă a fost depășită." -> R.string.catalog_maximum_quantity_exceeded
        "Valoarea articolului trebuie să fie pozitivă." -> R.string.catalog_the_item_amount_must_be_positive
        "Prețul rezultat este în afara limitelor." -> R.string.catalog_the_resulting_price_is_out_of_range
        "Grupa sau cota TVA este invalidă." -> R.string.catalog_invalid_vat_group_or_rate
        "Discountul depășește valoarea liniei." -> R.string.catalog_discount_exceeds_the_line_amount
        "Prețul sau cantitatea depășește limitele bonului." -> R.string.catalog_price_or_quantity_exceeds_receipt_limits
        "Indicii pentru numerar și card sunt fixați de FiscalNet." -> R.string.catalog_fiscalnet_fixes_the_cash_and_card_indices
        "Este necesară o metodă fiscală disponibilă." -> R.string.catalog_enable_at_least_one_fiscal_payment_method
        "Linia de bon s-a modificat." -> R.string.catalog_the_receipt_line_has_changed
        "Articolul este folosit ca ambalaj." -> R.string.catalog_the_product_is_used_as_packaging
        "Ambalajul a fost șters." -> R.string.catalog_packaging_has_been_deleted
        "Opțiunile articolului s-au modificat." -> R.string.catalog_product_options_have_changed
        "Modifică articolul de care aparține ambalajul." -> R.string.catalog_edit_the_product_linked_to_this_packaging
        "Un ambalaj trebuie să aibă preț fix și să fie vândut la bucată." -> R.string.catalog_packaging_must_have_a_fixed_price_and_be_sold_by_the_piece
        "Verifică numele și prețurile opțiunilor." -> R.string.catalog_check_option_names_and_prices
        "Verifică opțiunile și limitele de selecție." -> R.string.catalog_check_the_options_and_selection_limits
        "Selectează o categorie principală." -> R.string.catalog_select_a_main_category
        "Categoria este folosită." -> R.string.catalog_the_category_is_in_use
        "Categoria conține subcategorii." -> R.string.catalog_the_category_has_subcategories
        "Lipsește categoria." -> R.string.catalog_the_category_is_missing
        "Unitatea implicită buc este folosită în catalog." -> R.string.catalog_the_default_unit_is_in_use
        "Imaginea nu poate fi citită." -> R.string.catalog_cannot_read_image
        "Factor de ambalaj invalid." -> R.string.catalog_invalid_packaging_factor
        "Cantitatea de ambalaj este în afara limitelor." -> R.string.catalog_packaging_quantity_is_out_of_range
        "Această înregistrare există deja." -> R.string.catalog_this_record_already_exists
        "Verifică indexul (1–9), numele și poziția." -> R.string.catalog_check_the_index_1_9_name_and_position
        "Verifică denumirea și departamentul (0–99)." -> R.string.catalog_check_the_name_and_department_0_99
        "Ambalajul sau factorul este invalid." -> R.string.catalog_invalid_packaging_item_or_factor
        "Grupa TVA este folosită." -> R.string.catalog_the_vat_group_is_in_use
        "Un șablon nu mai există." -> R.string.catalog_a_template_no_longer_exists
        "Cota TVA diferă de grupa fiscală." -> R.string.catalog_the_vat_rate_does_not_match_the_fiscal_group
        "Grupa trebuie să fie 1–8, procentul 0–100." -> R.string.catalog_use_group_1_8_and_a_rate_from_0_to_100
        "Introdu o valoare cu maximum două zecimale." -> R.string.catalog_enter_a_value_with_up_to_two_decimal_places
        "Șablonul este folosit." -> R.string.catalog_the_template_is_in_use
        "Cantitate invalidă." -> R.string.catalog_invalid_quantity
        "Unitatea trebuie să aibă între 1 și 12 caractere." -> R.string.catalog_enter_a_unit_with_1_to_12_characters
        "Codul este folosit de alt articol." -> R.string.catalog_another_product_uses_this_code
        "Numerarul și cardul pot fi configurate în editor." -> R.string.catalog_edit_the_cash_and_card_settings_in_the_editor
        "Modifică articolul principal." -> R.string.catalog_edit_parent_product
        "Verifică denumirea, prețul și grupa TVA." -> R.string.catalog_check_the_name_price_and_vat_group
        "Introdu denumirea articolului." -> R.string.catalog_enter_the_product_name
        "Fișierul a fost salvat." -> R.string.catalog_file_saved
        "Articolul este folosit de un șablon de atribute." -> R.string.catalog_used_by_attribute
        "Alege unitatea și grupa TVA din catalog." -> R.string.catalog_select_the_unit_and_vat_group_from_the_catalog
        "Poziția trebuie să fie un număr pozitiv sau zero." -> R.string.catalog_display_position_must_be_zero_or_positive
        "Nu s-au găsit imagini." -> R.string.catalog_no_images_found
        "Configurează o grupă TVA." -> R.string.catalog_configure_a_vat_group
        "Unitatea este folosită." -> R.string.catalog_the_unit_is_in_use
        "Niciun browser disponibil." -> R.string.catalog_no_browser_available
        "Serviciu indisponibil." -> R.string.catalog_service_unavailable
        else -> 0
    }
    // The exact table runs before the prefix branches, so a message listed there never reaches the
    // formatted resources below.
    if (exactKey != 0) return context.getString(exactKey)
    // The tail is passed as written, including any trailing punctuation. For example, "Verifică
    // selecția pentru Mărime" passes "Mărime" as the argument.
    if (message.startsWith("Verifică selecția pentru ")) {
        return context.getString(R.string.catalog_check_the_selection_for_arg, after("Verifică selecția pentru "))
    }
    // The column name is the rest of the message after the prefix. Nothing is trimmed from it.
    if (message.startsWith("Lipsește coloana ")) {
        return context.getString(R.string.catalog_missing_column_arg, after("Lipsește coloana "))
    }
    // trimEnd('.') removes every trailing period from the tail, so "Configurează mai întâi grupa
    // fiscală pentru TVA 19." passes "19".
    if (message.startsWith("Configurează mai întâi grupa fiscală pentru TVA ")) {
        return context.getString(
            R.string.catalog_first_configure_the_fiscal_group_for_vat_arg,
            after("Configurează mai întâi grupa fiscală pentru TVA ").trimEnd('.')
        )
    }
    // Both conditions must hold. A message that starts with "Rândul " but has no ": " skips this
    // branch and is returned unchanged.
    if (message.startsWith("Rândul ") && message.contains(": ")) {
        // The row label is the text between the prefix and the first ": ". It is not checked to be
        // a number. For example, "Rândul 12: Cantitate invalidă." gives "12".
        val row = message.removePrefix("Rândul ").substringBefore(": ")
        // Everything after the first ": " goes back through catalogMessage, so the inner text is
        // translated by the same rules. A nested "Rândul" message recurses again. An unknown inner
        // text stays in Romanian inside the localized row wrapper. In the example above, the
        // arguments become "12" and the localized invalid quantity string.
        return context.getString(R.string.catalog_row_arg_arg, row, catalogMessage(context, message.substringAfter(": ")))
    }
    // Nothing matched, so the original text is returned and shown as is.
    return message
}
