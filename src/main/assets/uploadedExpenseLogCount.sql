select count(*)
from {prefix}ExpenseLog
where uploadDatetime is not null
