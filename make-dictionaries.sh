#!/bin/bash
# Makes the dictionary assets (TilesLanguage*.dictionaryFileName) in folder $1 from Debian's word
# lists (packages wamerican, wspanish, wfrench, wnorwegian): one UPPER-CASE word per line, UTF-8,
# only words the language's tiles can spell on a 4x4 board (2 to 16 tiles), deduplicated.
# Accented letters that are not tiles are folded to their base letter; proper nouns and words with
# apostrophes, hyphens or other marks are dropped; where QU is one tile, a Q needs a U after it.
set -euo pipefail
OUT=$1
mkdir -p "$OUT"

# dictionary <source list> <its encoding> <asset name> <letters that are tiles besides A-Z> <A-Z letters that are no tiles>
dictionary() {
  local src=/usr/share/dict/$1 enc=$2 out=$OUT/$3
  [ -s "$out" ] && [ "$out" -nt "$src" ] && return
  iconv -f "$enc" -t UTF-8 "$src" | KEEP=$4 DROP=$5 perl -CSD -MEncode -MUnicode::Normalize -ne '
    BEGIN { $keep = Encode::decode_utf8($ENV{KEEP}); $drop = $ENV{DROP} || "_"; }
    chomp;
    next if /^\p{Lu}/ || /[^\p{L}]/;            # proper nouns; apostrophes, hyphens, dots
    $w = uc;
    $w = join "", map { index($keep, $_) >= 0 ? $_ : NFC(NFD($_) =~ s/\p{Mn}//gr) } split //, $w if $w =~ /[^A-Z]/;
    next unless $w =~ /^[A-Z\Q$keep\E]+$/ && $w !~ /[\Q$drop\E]/ && $w !~ /Q(?!U)/;
    $tiles = length($w) - ($w =~ s/QU/QU/g);
    print "$w\n" if $tiles >= 2 && $tiles <= 16;
  ' | LC_ALL=C sort -u > "$out.tmp"
  mv "$out.tmp" "$out"
}

dictionary american-english UTF-8 words_en.txt "" ""
dictionary spanish UTF-8 words_es.txt "Ñ" "KW"
dictionary french UTF-8 words_fr.txt "" ""
dictionary bokmaal ISO-8859-1 words_nb.txt "ÆØÅ" "QXZ"
