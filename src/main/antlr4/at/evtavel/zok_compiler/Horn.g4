/*
 * TPL policies: Horn clauses "head :- body." whose body holds predications and relations.
 * Relational operators are kept as ZoKrates spells them, since the compiler copies them as text.
 */
grammar Horn;

policy  : clause* EOF ;
clause  : head=literal (':-' body)? '.' ;
body    : literal (',' literal)* ;
literal : atom                                # predLiteral
        | left=expr op=RELOP right=expr       # relopLiteral
        ;
atom    : LID ( '(' term (',' term)* ')' )? ;
term    : expr ;
expr    : expr op='*' expr                    # mulExpr
        | expr op=('+'|'-') expr              # addExpr
        | primary                             # primExpr
        ;
primary : VAR                                 # varTerm
        | INT                                 # intTerm
        | STRING                              # strTerm
        | atom                                # compTerm
        | '(' expr ')'                        # parenTerm
        ;

RELOP   : '==' | '!=' | '<=' | '>=' | '<' | '>' ;
LID     : [a-z] [a-zA-Z0-9_]* ;
VAR     : [A-Z_] [a-zA-Z0-9_]* ;
INT     : [0-9]+ ;
STRING  : '"' ~["\r\n]* '"' ;
LINE_COMMENT  : '%' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS      : [ \t\r\n]+ -> skip ;
